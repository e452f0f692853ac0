/*
 * A Kotlin Function1 that casts each incoming value to TutorialViewModel.TutorialStep and forwards
 * it to TunerFragment.onTutorialStep together with the stored fragment.
 */
package app.strobe;

import kotlin.jvm.functions.Function1;
import viewmodel.TutorialViewModel;

public final class ReadingMapper implements Function1 {
    public final TunerFragment owner;

    public ReadingMapper(TunerFragment owner) {
        this.owner = owner;
    }

    @Override
    public final Object invoke(Object step) {
        // The result is whatever onTutorialStep returns.
        return TunerFragment.onTutorialStep(this.owner, (TutorialViewModel.TutorialStep) step);
    }
}
