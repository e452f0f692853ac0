/*
 * Applies a text size to a picker.
 */
package app.metronome.view;

import android.widget.NumberPicker;

/** Sets picker text size. */
public abstract class PickerTextSize {

	public static void setTextSize(NumberPicker picker, float textSize) {
		// Size is in pixels, not sp; needs API level 29.
		picker.setTextSize(textSize);
	}
}
