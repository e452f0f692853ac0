package app.strobe;

import android.view.View;

/**
 * Wires one tone button to the fragment; delta is the tone's index 0..11 within the octave.
 */
public final class StrobeButtonClickListener implements View.OnClickListener {
    public final StrobeFragment fragment;
    public final int delta;

    /**
     * Delta is stored as given; onHalftoneStep rejects only results outside -57..50.
     */
    public StrobeButtonClickListener(StrobeFragment fragment, int delta) {
        this.fragment = fragment;
        this.delta = delta;
    }

    @Override
    public final void onClick(View view) {
        StrobeFragment.onHalftoneClick(this.fragment, this.delta, view);
    }
}
