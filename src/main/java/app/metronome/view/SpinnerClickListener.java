package app.metronome.view;

import android.view.View;
import android.widget.Spinner;

/** Forwards clicks to the panel together with a spinner. */
public final class SpinnerClickListener implements View.OnClickListener {

	public final Spinner spinner;

	public SpinnerClickListener(Spinner spinner) {
		this.spinner = spinner;
	}

	@Override
	public final void onClick(View view) {
		// The spinner is fixed at construction, and only the clicked view varies per call.
		MetronomeView.openBeatsPerBarSpinner(spinner, view);
	}
}
