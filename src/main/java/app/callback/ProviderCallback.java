package app.callback;

import app.dispatch.core.r0_2;

import t.c_2;

/**
 * Adapts a fixed source and argument into a callback that hands both to ProviderCallbacks.attach.
 */
public final class ProviderCallback implements c_2.c_3 {
    public final r0_2 source;
    public final Object argument;

    public ProviderCallback(r0_2 source, Object argument) {
        this.source = source;
        this.argument = argument;
    }

    @Override
    public final Object a(c_2.a_2 completer) {
        return ProviderCallbacks.attach(this.source, this.argument, completer);
    }
}
