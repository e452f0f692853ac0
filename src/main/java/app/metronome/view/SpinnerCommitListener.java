package app.metronome.view;

import android.view.View;
import android.widget.Spinner;

/** Forwards clicks to the panel together with a spinner. */
public final class SpinnerCommitListener implements View.OnClickListener {

	public final Spinner spinner;

	public SpinnerCommitListener(Spinner spinner) {
		this.spinner = spinner;
	}

	@Override
	public final void onClick(View view) {
		// This has the same shape as SpinnerClickListener but opens the clicks-per-beat spinner
		// instead.
		MetronomeView.openClicksPerBeatSpinner(spinner, view);
	}
}
