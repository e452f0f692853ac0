package app.dispatch.core

import app.dispatch.internal.DispatchedContinuation
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlin.coroutines.Continuation

/**
 * A task that resumes [delegate] with the state it holds. A dispatcher runs it as a [Runnable].
 */
abstract class DispatchedTask<T>(@JvmField val resumeMode: Int) : Runnable {
    abstract val delegate: Continuation<T>

    /**
     * Takes the state to resume with.
     */
    abstract fun takeState(): Any?

    /**
     * The failure that [state] holds, or null when it holds a value.
     */
    abstract fun getExceptionalResult(state: Any?): Throwable?

    @Suppress("UNCHECKED_CAST")
    open fun getSuccessfulResult(state: Any?): T = state as T

    /**
     * A failure while resuming goes to the context's exception handler, or is thrown on without one.
     */
    open fun handleFatalException(exception: Throwable) {
        val context = delegate.context
        context[CoroutineExceptionHandler]?.handleException(context, exception) ?: throw exception
    }

    override fun run() {
        try {
            resume(this, delegate, delegate is DispatchedContinuation<*>)
        } catch (e: Throwable) {
            handleFatalException(e)
        }
    }
}
