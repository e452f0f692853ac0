/*
 * A click listener that keeps a StrobeFragment and a semitone delta from construction. Each click
 * calls StrobeFragment.onOctaveClick, which goes through onOctaveStep.
 */
package app.strobe;

import android.view.View;

public final class StrobeOctaveClickListener implements View.OnClickListener {
    public final StrobeFragment fragment;
    public final int delta;

    public StrobeOctaveClickListener(StrobeFragment fragment, int delta) {
        this.fragment = fragment;
        // The delta is stored unchecked. onOctaveStep ignores a shift that would leave -57..50.
        this.delta = delta;
    }

    @Override
    public final void onClick(View it) {
        StrobeFragment.onOctaveClick(this.fragment, this.delta, it);
    }
}
