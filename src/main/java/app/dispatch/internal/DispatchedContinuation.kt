/*
 * Wraps a continuation so that resumes go through the dispatcher, and counts the context's thread
 * context elements for updateThreadContext.
 */
package app.dispatch.internal

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.ThreadContextElement
import kotlin.coroutines.Continuation
import kotlin.coroutines.CoroutineContext

/**
 * Resumes [continuation] through [dispatcher].
 */
class DispatchedContinuation<T>(
    @JvmField val dispatcher: CoroutineDispatcher,
    @JvmField val continuation: Continuation<T>
) : Continuation<T> {
    override val context: CoroutineContext
        get() = continuation.context

    /**
     * The number of thread context elements in the context, handed to updateThreadContext.
     */
    @JvmField
    val countOrElement: Any? = continuation.context.fold(0) { count, element ->
        if (element is ThreadContextElement<*>) count + 1 else count
    }

    override fun resumeWith(result: Result<T>) {
        // When no dispatch is needed, the continuation resumes at once on the calling thread.
        // Otherwise the result rides in a task, and a dispatch failure such as HandlerDispatcher's
        // RejectedExecutionException is thrown to the caller of resumeWith.
        if (dispatcher.isDispatchNeeded(context)) {
            dispatcher.dispatch(context, Runnable { continuation.resumeWith(result) })
        } else {
            continuation.resumeWith(result)
        }
    }
}
