/*
 * Lets a ListenableFuture be built from a Deferred. attachCompleter passes the deferred, the
 * argument and the completer to ProviderCallbacks.attach, and the adapter uses the result as the
 * future's debug label.
 */
package app.callback;

import androidx.concurrent.futures.CallbackToFutureAdapter;

import kotlinx.coroutines.Deferred;

public final class ProviderCallback implements CallbackToFutureAdapter.Resolver {
    public final Deferred source;
    public final Object argument;

    public ProviderCallback(Deferred source, Object argument) {
        this.source = source;
        this.argument = argument;
    }

    @Override
    public final Object attachCompleter(CallbackToFutureAdapter.Completer completer) {
        return ProviderCallbacks.attach(this.source, this.argument, completer);
    }
}
