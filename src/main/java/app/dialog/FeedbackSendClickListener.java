/*
 * Send-button listener for the feedback dialog: it keeps the fragment and the inflated dialog
 * view, so FeedbackDialogFragment.onFeedbackSendClick can read the typed text from that view when
 * the button is pressed.
 */
package app.dialog;

import android.content.DialogInterface;
import android.view.View;

public final class FeedbackSendClickListener implements DialogInterface.OnClickListener {

    public final FeedbackDialogFragment fragment;

    public final View feedbackView;

    public FeedbackSendClickListener(FeedbackDialogFragment feedbackDialogFragment, View view) {
        this.fragment = feedbackDialogFragment;
        this.feedbackView = view;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        FeedbackDialogFragment.onFeedbackSendClick(fragment, feedbackView, dialogInterface, i);
    }
}
