package app.strobe;

import android.view.View;

/**
 * Holds the window and title at construction, so each help dialog button keeps its own pair.
 */
public final class StepClickListener implements View.OnClickListener {
    public final TunerFragment owner;

    public final int window;

    public final int title;

    public StepClickListener(TunerFragment owner, int window, int title) {
        this.owner = owner;
        this.window = window;
        this.title = title;
    }

    @Override
    public final void onClick(View view) {
        // Window and title are passed unchanged with the clicked view.
        TunerFragment.onHelpDialogClick(this.owner, this.window, this.title, view);
    }
}
