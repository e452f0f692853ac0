/*
 * Runs the feedback dialog, which has a text box, a toggle that saves audio samples through the
 * running AudioInputThread, and a label counting the saved sample files. Send stops saving,
 * gathers the files with the shared recording prefix and passes them to EmailUtil.sendEmail with a
 * report of instrument, tuning, A4 frequency and the typed text. Cancel stops saving and deletes
 * those files. Small listener classes capture the fragment and views and call back into the static
 * methods here.
 */
package app.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.appcompat.app.AlertDialog;

import app.audio.AudioInputThread;
import app.audio.Tuning;

import com.dordatia.strobe.R;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import app.html.AboutUtil;
import app.html.AppSettings;
import html.EmailUtil;

import java.util.ArrayList;
import java.util.Arrays;

import recording.RecordingExporter;

public final class FeedbackDialogFragment extends DialogFragment {

	public static final Companion Companion = new Companion();

	public static final class Companion {

		public Companion() {
		}

		/**
		 * Builds a fresh fragment with no arguments each time and hands it to
		 * AboutUtil.replaceDialog.
		 */
		public final void show(FragmentManager manager) {
			FeedbackDialogFragment feedbackDialogFragment = new FeedbackDialogFragment();
			AboutUtil.INSTANCE.replaceDialog(manager, feedbackDialogFragment, "FeedbackDialogFragment");
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle bundle) {
		AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());
		View view = getLayoutInflater().inflate(R.layout.dialog_feedback, null);
		ToggleButton toggle = view.findViewById(R.id.toggleRecording);
		TextView samplesLabel = view.findViewById(R.id.numberOfSamples);
		// The listener keeps the toggle, this fragment and the label, so stopping a recording
		// later can recount the files and rewrite this same label.
		toggle.setOnCheckedChangeListener(new ToggleRecordingListener(toggle, this, samplesLabel));

		RecordingExporter recordingExporter = RecordingExporter.INSTANCE;
		FragmentActivity requireActivity = requireActivity();
		// Counts stored files whose names start with this prefix; the same string is used when
		// recounting, collecting and deleting, so all four uses must change together.
		int numberOfSamples = recordingExporter.countRecordings(requireActivity, "dordatia-recording-");
		String string = getResources().getString(R.string.dialog_feedback_samples);
		// With 3 stored files, the count 3 is the lone format argument and fills the resource
		// string's placeholder.
		String format = String.format(string, Arrays.copyOf(new Object[]{Integer.valueOf(numberOfSamples)}, 1));
		samplesLabel.setText(format);
		// Send gets the inflated view so it reads the typed text at click time, not now.
		builder.setTitle(R.string.feedback).setView(view).setCancelable(true).setPositiveButton(R.string.send, new FeedbackSendClickListener(this, view)).setNegativeButton(android.R.string.cancel, new FeedbackCancelClickListener(this));
		setCancelable(true);
		return builder.create();

	}

	@Override
	public void onDismiss(DialogInterface dialogInterface) {
		// Checking isRunning first means closing with no audio thread running skips finishSaving
		// instead of asking for an instance.
		if (AudioInputThread.Companion.isRunning()) {
			AudioInputThread.Companion.getRunningInstance().finishSaving();
		}
		super.onDismiss(dialogInterface);
	}

	public static void onFeedbackSendClick(FeedbackDialogFragment fragment, View view, DialogInterface dialogInterface, int i) {
		sendFeedbackEmail(fragment, view, dialogInterface, i);
	}

	public static void onFeedbackCancelClick(FeedbackDialogFragment fragment, DialogInterface dialogInterface, int i) {
		discardRecording(fragment, dialogInterface, i);
	}

	public static void onRecordingToggled(ToggleButton toggle, FeedbackDialogFragment fragment, TextView textView, CompoundButton compoundButton, boolean isChecked) {
		updateRecordingState(toggle, fragment, textView, compoundButton, isChecked);
	}

	/**
	 * A checked toggle starts saving and hands the toggle to the audio thread. An unchecked one
	 * finishes saving and then recounts, so the label changes only when a recording stops.
	 */
	public static final void updateRecordingState(ToggleButton toggle, FeedbackDialogFragment feedbackDialogFragment, TextView textView, CompoundButton compoundButton, boolean isChecked) {
		if (isChecked) {
			AudioInputThread.Companion.getRunningInstance().beginSaving(toggle);
			return;
		}

		AudioInputThread.Companion.getRunningInstance().finishSaving();

		RecordingExporter recordingExporter = RecordingExporter.INSTANCE;
		FragmentActivity requireActivity = feedbackDialogFragment.requireActivity();
		int numberOfSamples = recordingExporter.countRecordings(requireActivity, "dordatia-recording-");
		String string = feedbackDialogFragment.getResources().getString(R.string.dialog_feedback_samples);
		String format = String.format(string, Arrays.copyOf(new Object[]{Integer.valueOf(numberOfSamples)}, 1));
		textView.setText(format);
	}


	/**
	 * Saving is ended before the files are gathered, so collection sees a finished set.
	 */
	public static final void sendFeedbackEmail(FeedbackDialogFragment fragment, View view, DialogInterface dialogInterface, int i) {
		AudioInputThread.Companion.getRunningInstance().finishSaving();

		RecordingExporter recordingExporter = RecordingExporter.INSTANCE;
		FragmentActivity requireActivity = fragment.requireActivity();
		ArrayList recordings = recordingExporter.collectRecordings(requireActivity, "dordatia-recording-");
		EmailUtil appEmailUtil = EmailUtil.INSTANCE;
		FragmentActivity requireActivity2 = fragment.requireActivity();
		String string = fragment.getResources().getString(R.string.feedback_subject);
		// Header lines are split by single newlines, then come a blank line, the prompt text,
		// another blank line and the typed text, e.g. lines such as Instrument: Guitar and Tuning:
		// Standard.
		StringBuilder sb = new StringBuilder();
		sb.append("App id: com.dordatia.strobe");
		sb.append('\n');
		sb.append("Instrument: " + Tuning.Companion.getCurrent().getInstrumentName());
		sb.append('\n');
		sb.append("Tuning: " + Tuning.Companion.getCurrent().getTuningName());
		sb.append('\n');
		sb.append("A4 frequency: " + AppSettings.INSTANCE.getA4Frequency(fragment.getContext()));
		sb.append("\n\n");
		sb.append(fragment.getResources().getString(R.string.feedback_additional_info));
		sb.append("\n\n");
		sb.append(((EditText) view.findViewById(R.id.feedbackInput)).getText());
		sb.append('\n');
		appEmailUtil.sendEmail(requireActivity2, "feedback@tuner.example", string, sb.toString(), recordings);
	}

	/**
	 * Deletes every stored file with the prefix, not only this session's, after ending any save in
	 * progress.
	 */
	public static final void discardRecording(FeedbackDialogFragment fragment, DialogInterface dialogInterface, int i) {
		AudioInputThread.Companion.getRunningInstance().finishSaving();

		RecordingExporter recordingExporter = RecordingExporter.INSTANCE;
		FragmentActivity requireActivity = fragment.requireActivity();
		recordingExporter.deleteRecordings(requireActivity, "dordatia-recording-");
	}

}
