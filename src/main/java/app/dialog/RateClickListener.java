/*
 * Positive-button listener for the rating dialog; it keeps its fragment and routes clicks to
 * RatingDialogFragment.onRateClick, which opens the store listing.
 */
package app.dialog;

import android.content.DialogInterface;

public final class RateClickListener implements DialogInterface.OnClickListener {

	public final RatingDialogFragment fragment;

	public RateClickListener(RatingDialogFragment ratingDialogFragment) {
		this.fragment = ratingDialogFragment;
	}

	@Override
	public final void onClick(DialogInterface dialogInterface, int i) {
		RatingDialogFragment.onRateClick(fragment, dialogInterface, i);
	}
}
