/*
 * Forwards a click on a view to TunerFragment.onStrobeMaskClick, passing along the fragment given
 * at construction.
 */
package app.strobe;

import android.view.View;

public final class AutoClickListener implements View.OnClickListener {
    public final TunerFragment owner;

    public AutoClickListener(TunerFragment owner) {
        this.owner = owner;
    }

    @Override
    public final void onClick(View it) {
        // The clicked view is passed as given, together with the fragment.
        TunerFragment.onStrobeMaskClick(this.owner, it);
    }
}
