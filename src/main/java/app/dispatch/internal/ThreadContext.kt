package app.dispatch.internal

import kotlinx.coroutines.ThreadContextElement
import kotlin.coroutines.CoroutineContext

/**
 * What updateThreadContext returns when the context has no thread context element to install.
 */
internal val NO_THREAD_ELEMENTS = Any()

/**
 * Installs the context's thread context elements on the current thread and returns their previous
 * states, or [NO_THREAD_ELEMENTS] when a count of 0 is given or the context has none.
 */
@Suppress("UNCHECKED_CAST")
internal fun updateThreadContext(context: CoroutineContext, countOrElement: Any?): Any? {
    if (countOrElement == 0) return NO_THREAD_ELEMENTS
    val states = ArrayList<Pair<ThreadContextElement<Any?>, Any?>>()
    context.fold(Unit) { _, element ->
        if (element is ThreadContextElement<*>) {
            element as ThreadContextElement<Any?>
            states += element to element.updateThreadContext(context)
        }
    }
    return if (states.isEmpty()) NO_THREAD_ELEMENTS else states
}

/**
 * Puts back the states that updateThreadContext returned, the last installed first.
 */
@Suppress("UNCHECKED_CAST")
internal fun restoreThreadContext(context: CoroutineContext, oldState: Any?) {
    if (oldState === NO_THREAD_ELEMENTS) return
    for ((element, state) in (oldState as List<Pair<ThreadContextElement<Any?>, Any?>>).asReversed()) {
        element.restoreThreadContext(context, state)
    }
}
