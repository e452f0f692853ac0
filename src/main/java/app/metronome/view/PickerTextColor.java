/*
 * Applies one colour to a picker's text.
 */
package app.metronome.view;

import android.widget.NumberPicker;

/** Sets picker text colour. */
public abstract class PickerTextColor {

	public static void setTextColor(NumberPicker picker, int color) {
		// Colour is a packed ARGB int; needs API level 29.
		picker.setTextColor(color);
	}
}
