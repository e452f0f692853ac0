package app.dispatch.android

import android.os.Handler
import kotlinx.coroutines.CoroutineDispatcher
import java.util.concurrent.RejectedExecutionException
import kotlin.coroutines.CoroutineContext

/**
 * A dispatcher that runs its tasks on the main thread.
 */
sealed class MainDispatcherImpl : CoroutineDispatcher()

/**
 * Runs each task by posting it to [handler].
 */
class HandlerDispatcher(private val handler: Handler) : MainDispatcherImpl() {
    override fun dispatch(context: CoroutineContext, block: Runnable) {
        // Handler.post returns false once the looper is quitting.
        if (!handler.post(block)) {
            throw RejectedExecutionException("$handler is shutting down")
        }
    }
}
