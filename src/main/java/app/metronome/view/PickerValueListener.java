/*
 * Relays each NumberPicker value change, with its old and new values, to a static handler on
 * MetronomeView along with the stored panel.
 */
package app.metronome.view;

import android.widget.NumberPicker;

/** Forwards picker value-changed events to the panel. */
public final class PickerValueListener implements NumberPicker.OnValueChangeListener {

	public final MetronomeView panel;

	public PickerValueListener(MetronomeView panel) {
		this.panel = panel;
	}

	@Override
	public final void onValueChange(NumberPicker picker, int oldValue, int newValue) {
		MetronomeView.dispatchPickerValueChanged(panel, picker, oldValue, newValue);
	}
}
