/*
 * A Kotlin Function1 that casts each incoming value to PitchViewModel.StrobeUpdate and hands it to
 * TunerFragment.onStrobeUpdate for the stored fragment.
 */
package app.strobe;

import kotlin.jvm.functions.Function1;
import viewmodel.PitchViewModel;

public final class AutoStateMapper implements Function1 {
    public final TunerFragment owner;

    public AutoStateMapper(TunerFragment owner) {
        this.owner = owner;
    }

    @Override
    public final Object invoke(Object state) {
        // The cast throws ClassCastException if the value is not a StrobeUpdate. The return value
        // is whatever onStrobeUpdate gives back.
        return TunerFragment.onStrobeUpdate(this.owner, (PitchViewModel.StrobeUpdate) state);
    }
}
