package app.metronome.view;

import android.view.MotionEvent;
import android.view.View;
import android.widget.NumberPicker;
import android.widget.ToggleButton;

/** Forwards touch events to the panel together with a picker and a toggle button. */
public final class PanelTouchListener implements View.OnTouchListener {

	public final MetronomeView panel;
	public final NumberPicker tempoPicker;
	public final ToggleButton toggle;

	/**
	 * The picker and button are fixed at construction and handed over again on every touch.
	 */
	public PanelTouchListener(MetronomeView panel, NumberPicker tempoPicker, ToggleButton toggle) {
		this.panel = panel;
		this.tempoPicker = tempoPicker;
		this.toggle = toggle;
	}

	@Override
	public final boolean onTouch(View view, MotionEvent event) {
		// The returned boolean is the touch result: true consumes the event, so the view's own
		// touch and click handling does not run.
		return MetronomeView.onTapButtonTouch(panel, tempoPicker, toggle, view, event);
	}
}
