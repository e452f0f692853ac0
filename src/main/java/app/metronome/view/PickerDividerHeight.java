/*
 * Passes a divider height straight to the picker.
 */
package app.metronome.view;

import android.widget.NumberPicker;

/** Sets picker divider height. */
public abstract class PickerDividerHeight {

	public static void setDividerHeight(NumberPicker picker, int height) {
		// Height is in pixels; needs API level 29.
		picker.setSelectionDividerHeight(height);
	}
}
