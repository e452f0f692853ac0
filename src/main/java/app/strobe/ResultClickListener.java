/*
 * A click listener bound to one tutorial step. It keeps the fragment and the step from
 * construction and passes both, plus the clicked view, to TunerFragment.onTutorialStepClick.
 */
package app.strobe;

import android.view.View;

import viewmodel.TutorialViewModel;

public final class ResultClickListener implements View.OnClickListener {
    public final TunerFragment owner;

    public final TutorialViewModel.TutorialStep result;

    public ResultClickListener(TunerFragment owner, TutorialViewModel.TutorialStep result) {
        this.owner = owner;
        // The step is fixed here, so each listener always reports the step it was created with.
        this.result = result;
    }

    @Override
    public final void onClick(View view) {
        TunerFragment.onTutorialStepClick(this.owner, this.result, view);
    }
}
