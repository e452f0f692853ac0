package app.callback;

import androidx.concurrent.futures.CallbackToFutureAdapter;

import java.util.concurrent.CancellationException;

import kotlin.Unit;
import kotlinx.coroutines.Deferred;

/**
 * Completes a future from a Deferred.
 */
public abstract class ProviderCallbacks {

    /**
     * Once the source completes, its value completes the completer; a cancelled source cancels the
     * future and a failed one fails it with the same cause. The argument is returned as the
     * future's tag.
     */
    @SuppressWarnings("unchecked")
    public static Object attach(final Deferred source, Object argument,
                                final CallbackToFutureAdapter.Completer completer) {
        source.invokeOnCompletion(cause -> {
            if (cause == null) {
                completer.set(source.getCompleted());
            } else if (cause instanceof CancellationException) {
                completer.setCancelled();
            } else {
                completer.setException(cause);
            }
            return Unit.INSTANCE;
        });
        return argument;
    }
}
