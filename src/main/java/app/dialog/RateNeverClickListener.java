/*
 * Neutral-button listener for the rating dialog; it keeps its fragment and routes clicks to
 * RatingDialogFragment.onNeverClick, which turns off rating prompts.
 */
package app.dialog;

import android.content.DialogInterface;

public final class RateNeverClickListener implements DialogInterface.OnClickListener {

	public final RatingDialogFragment fragment;

	public RateNeverClickListener(RatingDialogFragment ratingDialogFragment) {
		this.fragment = ratingDialogFragment;
	}

	@Override
	public final void onClick(DialogInterface dialogInterface, int i) {
		RatingDialogFragment.onNeverClick(fragment, dialogInterface, i);
	}
}
