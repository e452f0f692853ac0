package app.strobe;

import android.view.View;

/**
 * Holds the step and index at construction, so each help dialog button keeps its own pair.
 */
public final class StepClickListener implements View.OnClickListener {
    public final TunerFragment owner;

    public final int step;

    public final int index;

    public StepClickListener(TunerFragment owner, int step, int index) {
        this.owner = owner;
        this.step = step;
        this.index = index;
    }

    @Override
    public final void onClick(View view) {
        // Step and index are passed unchanged with the clicked view.
        TunerFragment.onHelpDialogClick(this.owner, this.step, this.index, view);
    }
}
