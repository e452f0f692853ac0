/*
 * Bridges the recording toggle to the feedback dialog. It keeps the toggle, the fragment and the
 * sample-count label, and on every checked change calls FeedbackDialogFragment.onRecordingToggled,
 * which starts saving when checked and finishes saving and refreshes the count when unchecked.
 */
package app.dialog;

import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.ToggleButton;

public final class ToggleRecordingListener implements CompoundButton.OnCheckedChangeListener {

    public final ToggleButton toggleButton;

    public final FeedbackDialogFragment fragment;

    public final TextView samplesView;

    public ToggleRecordingListener(ToggleButton toggleButton, FeedbackDialogFragment feedbackDialogFragment, TextView textView) {
        this.toggleButton = toggleButton;
        this.fragment = feedbackDialogFragment;
        this.samplesView = textView;
    }

    @Override
    public final void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        FeedbackDialogFragment.onRecordingToggled(toggleButton, fragment, samplesView, compoundButton, isChecked);
    }
}
