package app.dispatch.core

import kotlin.coroutines.Continuation
import kotlin.coroutines.CoroutineContext

/**
 * The thread context entered for an undispatched resume. No coroutine of this layer restores the
 * thread context when it completes, so the resumer always restores it.
 */
internal object UndispatchedContext {
    val needsRestore: Boolean
        get() = true
}

/**
 * Enters [context] for an undispatched resume of [continuation], whose thread elements were
 * installed with [oldValue] as their previous state.
 */
@Suppress("UNUSED_PARAMETER")
internal fun enterContext(continuation: Continuation<*>, context: CoroutineContext, oldValue: Any?): UndispatchedContext =
    UndispatchedContext
