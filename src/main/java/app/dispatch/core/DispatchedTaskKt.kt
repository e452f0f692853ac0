package app.dispatch.core

import app.dispatch.internal.DispatchedContinuation
import app.dispatch.internal.NO_THREAD_ELEMENTS
import app.dispatch.internal.restoreThreadContext
import app.dispatch.internal.updateThreadContext
import kotlin.coroutines.Continuation

/**
 * Runs the task in the given [mode].
 *
 * A task whose delegate is a [DispatchedContinuation] with the same cancellability as [mode]
 * goes through the delegate's dispatcher, or through the unconfined event loop when no dispatch
 * is needed. Any other task, and every task in mode 4 (undispatched), is resumed in place.
 */
internal fun <T> DispatchedTask<T>.run(mode: Int) {
    val delegate = delegate
    val undispatched = mode == 4
    // Only a DispatchedContinuation whose cancellability matches the mode goes through its own
    // dispatcher. Mode 4 and every other delegate are resumed in place.
    if (!undispatched && delegate is DispatchedContinuation<*> && resumeMode.isCancellableMode == mode.isCancellableMode) {
        // dispatch directly using this instance's Runnable implementation
        val dispatcher = (delegate as DispatchedContinuation<T>).dispatcher
        val context = delegate.context
        if (dispatcher.isDispatchNeeded(context)) {
            dispatcher.dispatch(context, this)
        } else {
            runUnconfinedEventLoop(this)
        }
    } else {
        resume(this, delegate, undispatched)
    }
}

// modes 1 and 2 are cancellable, mode 2 is also reusable
internal val Int.isCancellableMode get() = this == 1 || this == 2
/**
 * Mode 2 counts as both cancellable and reusable.
 */
internal val Int.isReusableMode get() = this == 2

@Suppress("UNCHECKED_CAST")
internal fun <T> resume(task: DispatchedTask<T>, delegate: Continuation<T>, undispatched: Boolean) {
    // The state is taken once. A non-null exceptional result makes the resume a failure, and
    // anything else is read as a success.
    val state = task.takeState()
    val exception = task.getExceptionalResult(state)
    val result = if (exception != null) kotlin.Result.failure(exception)
    else kotlin.Result.success(task.getSuccessfulResult(state))

    when {
        undispatched -> {
            delegate as DispatchedContinuation<T>
            val context = delegate.continuation.context
            val oldValue = updateThreadContext(context, delegate.countOrElement)
            // The context is entered only when updateThreadContext installed thread elements.
            val undispatchedContext = if (oldValue !== NO_THREAD_ELEMENTS) enterContext(delegate.continuation, context, oldValue) else null
            try {
                delegate.continuation.resumeWith(result)
            } finally {
                // restore the previous thread context unless the undispatched context keeps it
                if (undispatchedContext == null || undispatchedContext.needsRestore) {
                    restoreThreadContext(context, oldValue)
                }
            }
        }
        else -> delegate.resumeWith(result)
    }
}

internal fun <T> runUnconfinedEventLoop(
    task: DispatchedTask<T>
) {
    val eventLoop = ThreadLocalEventLoop.eventLoop
    // When an unconfined loop is already running on this thread, the task is queued on it so it
    // runs after the current event instead of nested inside it.
    if (eventLoop.isUnconfinedLoopActive) {
        eventLoop.dispatchUnconfined(task)
        return
    }

    // The use count is raised before resuming and lowered in finally, so it stays balanced even
    // when the task throws.
    eventLoop.incrementUseCount(true)
    try {
        resume(task, task.delegate, true)
        // This drains events queued while this task was resumed, until none remain.
        while (eventLoop.processUnconfinedEvent()) {}
    } catch (e: Throwable) {
        // let the task handle the failure
        task.handleFatalException(e)
    } finally {
        eventLoop.decrementUseCount(true)
    }
}
