/*
 * Cancel-button listener for the feedback dialog: it keeps the fragment it was built for and
 * routes clicks to FeedbackDialogFragment.onFeedbackCancelClick, which ends saving and deletes
 * recordings.
 */
package app.dialog;

import android.content.DialogInterface;

public final class FeedbackCancelClickListener implements DialogInterface.OnClickListener {

    public final FeedbackDialogFragment fragment;

    public FeedbackCancelClickListener(FeedbackDialogFragment feedbackDialogFragment) {
        this.fragment = feedbackDialogFragment;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        FeedbackDialogFragment.onFeedbackCancelClick(fragment, dialogInterface, i);
    }
}
