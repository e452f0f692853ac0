package app.strobe;

import android.view.View;

/**
 * Wires one tone button to the fragment; toneIndex is the tone's index 0..11 within the octave.
 */
public final class StrobeButtonClickListener implements View.OnClickListener {
    public final StrobeFragment fragment;
    public final int toneIndex;

    /**
     * The index is stored as given; onHalftoneStep rejects only results outside -57..50.
     */
    public StrobeButtonClickListener(StrobeFragment fragment, int toneIndex) {
        this.fragment = fragment;
        this.toneIndex = toneIndex;
    }

    @Override
    public final void onClick(View view) {
        StrobeFragment.onHalftoneClick(this.fragment, this.toneIndex, view);
    }
}
