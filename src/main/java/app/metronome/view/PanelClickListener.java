package app.metronome.view;

import android.view.View;

/** Forwards clicks to the panel. */
public final class PanelClickListener implements View.OnClickListener {

	public final MetronomeView panel;

	/** Passes the enclosing panel reference. */
	public PanelClickListener(MetronomeView panel) {
		this.panel = panel;
	}

	@Override
	public final void onClick(View view) {
		// Every click on the attached view goes to the start/stop handler, with the clicked view
		// passed along.
		MetronomeView.onStartStopClick(panel, view);
	}
}
