/*
 * A Kotlin Function1 that casts each incoming value to Double and passes it, with the stored
 * fragment, to TunerFragment.onFrequencyChanged.
 */
package app.strobe;

import kotlin.jvm.functions.Function1;

public final class FrequencyMapper implements Function1 {
    public final TunerFragment owner;

    public FrequencyMapper(TunerFragment strobeFragment) {
        this.owner = strobeFragment;
    }

    @Override
    public final Object invoke(Object frequency) {
        // A value that is not a Double fails the cast with ClassCastException.
        return TunerFragment.onFrequencyChanged(this.owner, (Double) frequency);
    }
}
