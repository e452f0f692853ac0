package app.metronome.view;

import android.view.View;
import android.widget.NumberPicker;

/** Forwards clicks to the panel together with a picker and an index. */
public final class PickerIndexClickListener implements View.OnClickListener {

	public final NumberPicker picker;
	public final int index;

	public PickerIndexClickListener(NumberPicker picker, int index) {
		this.picker = picker;
		this.index = index;
	}

	@Override
	public final void onClick(View view) {
		// The index is fixed at construction, so each index needs its own listener instance.
		MetronomeView.stepPicker(picker, index, view);
	}
}
