/*
 * A Kotlin Function1 that casts each incoming value to AppSettings.TunerType and passes it to
 * TunerFragment.onTunerTypeChanged for the stored fragment.
 */
package app.strobe;

import app.html.AppSettings;
import kotlin.jvm.functions.Function1;

public final class ModeMapper implements Function1 {
    public final TunerFragment owner;

    public ModeMapper(TunerFragment owner) {
        this.owner = owner;
    }

    @Override
    public final Object invoke(Object it) {
        // The cast fails with ClassCastException for anything that is not a TunerType.
        return TunerFragment.onTunerTypeChanged(this.owner, (AppSettings.TunerType) it);
    }
}
