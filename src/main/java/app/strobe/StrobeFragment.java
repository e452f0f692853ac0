/*
 * A manual strobe tuner in which the user picks a target tone, stored as a semitone offset held
 * between -57 and 50. Tone buttons pick a tone inside the current 12-semitone block, and step
 * buttons shift the offset by 1 or 12. Each change pauses the shared AudioOutput, retunes a
 * running AudioInputThread to MANUAL mode at the tone's frequency and refreshes the label. Tapping
 * the tone that is already selected starts or stops a reference tone from ToneGenerator instead.
 */
package app.strobe;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.dordatia.strobe.R;
import com.dordatia.view.strobe.StrobePatternView;

import app.audio.AudioInputThread;
import app.audio.ToneGenerator;
import app.audio.TunerEngine;
import app.audio.Tuning;
import app.audio2.AudioOutput;
import app.html.AppSettings;
import kotlin.jvm.internal.Intrinsics;

public final class StrobeFragment extends TunerFragment {
    /**
     * Tone position relative to offset 0, kept within -57..50, which is 108 semitones or nine
     * blocks of 12. The Tuning instance turns it into a frequency and a label.
     */
    public int semitoneOffset;

    /**
     * True until the first tone change, so the tune-by-ear hint toast is shown at most once per
     * fragment instance.
     */
    public boolean showTuneHint = true;

    public static final void onHalftoneStep(final StrobeFragment fragment, final int toneIndex, final View view) {
        // Select the tone within the current octave; selecting the current tone toggles playback
        int newOffset = ((fragment.semitoneOffset + 57) / 12) * 12 + toneIndex - 57;
        // Because the offset plus 57 is never negative in this range, integer division rounds down
        // to the start of its block. For offset 0, 57/12 = 4, 4*12 = 48, and 48 + toneIndex - 57 =
        // toneIndex - 9, so index 9 (the A button) keeps offset 0. Index 11 in the top block gives
        // 96 + 11 - 57 = 50, the upper limit.
        if (newOffset < -57 || newOffset > 50) {
            return;
        }
        if (fragment.semitoneOffset != newOffset) {
            {
                // The flag is cleared before the toast is shown, so later changes skip it.
                if (fragment.showTuneHint) {
                    fragment.showTuneHint = false;
                    Toast.makeText(fragment.requireContext(), R.string.tune_by_ear_hint, Toast.LENGTH_SHORT).show();
                }
                // A tone that is playing stops when the selection changes. The new tone is not
                // started until the user taps it again.
                AudioOutput.INSTANCE.pause();
                fragment.semitoneOffset = newOffset;
                AudioInputThread.Companion companion = AudioInputThread.Companion;
                // Only a running audio thread is retuned. If none is running, the new offset just
                // waits in the field.
                if (companion.isRunning()) {
                    companion.getRunningInstance().setDetectionMode(TunerEngine.EngineMode.MANUAL, Tuning.Companion.getCurrent().getFrequency(fragment.semitoneOffset));
                }
                fragment.updateToneLabel();
                return;
            }
        }
        // The selected tone was tapped again, so playback toggles. A playing tone is paused, and
        // otherwise the reference tone starts below.
        AudioOutput output = AudioOutput.INSTANCE;
        if (output.isPlaying()) {
            {
                output.pause();
                return;
            }
        }
        ToneGenerator generator = ToneGenerator.INSTANCE;
        // The generator is tuned to the selected tone's frequency before it is handed to the
        // output.
        generator.setFrequency(Tuning.Companion.getCurrent().getFrequency(fragment.semitoneOffset));
        output.start(generator);
    }

    public final static void onOctaveClick(final StrobeFragment fragment, final int delta, final View view) {
        StrobeFragment.onOctaveStep(fragment, delta, view);
    }

    public static void onHalftoneClick(final StrobeFragment fragment, final int toneIndex, final View view) {
        StrobeFragment.onHalftoneStep(fragment, toneIndex, view);
    }

    /**
     * Shifts by delta semitones, for example ±1 or ±12 from the step buttons. A shift that would
     * leave -57..50 is ignored: at offset 45, +12 gives 57, so the offset stays 45.
     */
    public static final void onOctaveStep(final StrobeFragment fragment, final int delta, final View view) {
        int newOffset = fragment.semitoneOffset + delta;
        if (-57 <= newOffset && newOffset <= 50) {
            fragment.semitoneOffset += delta;
        }
        // This runs even when the shift was rejected, so a step-button press always pauses
        // playback and reapplies the current frequency and label.
        AudioOutput.INSTANCE.pause();
        AudioInputThread.Companion companion = AudioInputThread.Companion;
        if (companion.isRunning()) {
            companion.getRunningInstance().setDetectionMode(TunerEngine.EngineMode.MANUAL, Tuning.Companion.getCurrent().getFrequency(fragment.semitoneOffset));
        }
        fragment.updateToneLabel();
    }

    public StrobeFragment() {
        super(AppSettings.TunerType.STROBE_MANUAL);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Intrinsics.checkNotNullParameter(view, "view");
        super.onViewCreated(view, savedInstanceState);
        // These four buttons step by a semitone or an octave through StrobeOctaveClickListener,
        // which calls onOctaveStep.
        bindStepButton(R.id.buttonHalftoneDecrease, -1);
        bindStepButton(R.id.buttonHalftoneIncrease, 1);
        bindStepButton(R.id.buttonOctaveDecrease, -12);
        bindStepButton(R.id.buttonOctaveIncrease, 12);
        int[] ids = {
                R.id.buttonC, R.id.buttonCSharp, R.id.buttonD, R.id.buttonDSharp,
                R.id.buttonE, R.id.buttonF, R.id.buttonFSharp, R.id.buttonG, R.id.buttonGSharp,
                R.id.buttonA, R.id.buttonASharp, R.id.buttonB
        };
        // Button i gets tone index i and its label from getNoteName(3 + i, false), so the labels
        // follow the current Tuning.
        for (int i = 0; i < 12; i++) {
            bindToneButton(ids[i], i, Tuning.Companion.getCurrent().getNoteName(3 + i, false));
        }
        // Shows the label for the offset kept in the field, which starts at 0 for a new instance.
        updateToneLabel();
    }

    @Override
    public void updateStrobe(double frequency, int count, double[] timeOffsets) {
        Intrinsics.checkNotNullParameter(timeOffsets, "timeOffsets");
        StrobePatternView strobePatternView = getStrobePatternView();
        if (strobePatternView != null) {
            // The frequency argument is ignored. The pattern is always drawn against the selected
            // tone's frequency, with count and timeOffsets passed through.
            strobePatternView.update(Tuning.Companion.getCurrent().getFrequency(this.semitoneOffset), count, timeOffsets);
        }
    }

    @Override
    public void switchToAutoTuning() {
        AudioInputThread.Companion companion = AudioInputThread.Companion;
        // Even here the running detector is put into MANUAL mode at the selected tone's frequency.
        if (companion.isRunning()) {
            companion.getRunningInstance()
                    .setDetectionMode(TunerEngine.EngineMode.MANUAL, Tuning.Companion.getCurrent().getFrequency(this.semitoneOffset));
        }
    }

    /**
     * If the view has no button with this id, the call does nothing, so a layout variant can leave
     * out a button.
     */
    public final void bindToneButton(int id, int toneIndex, CharSequence text) {
        final Button button = requireView().findViewById(id);
        if (button == null) return;
        button.setText(text);

        final StrobeButtonClickListener listener = new StrobeButtonClickListener(this, toneIndex);
        button.setOnClickListener(listener);
    }

    public final void bindStepButton(int id, int delta) {
        final Button button = requireView().findViewById(id);
        // A missing button is skipped in the same way as in bindToneButton.
        if (button == null) return;

        final StrobeOctaveClickListener listener = new StrobeOctaveClickListener(this, delta);
        button.setOnClickListener(listener);
    }

    public final void updateToneLabel() {
        TextView textView = requireView().findViewById(R.id.textViewStrobeTone);
        if (textView == null) return;

        // The label is looked up from the current Tuning for the stored offset, so it matches the
        // frequency used elsewhere.
        textView.setText(Tuning.Companion.getCurrent().getToneLabel(this.semitoneOffset));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Intrinsics.checkNotNullParameter(inflater, "inflater");
        // Round screens get the circular manual layout, and all others get the rectangular one.
        // Both must hold the ids looked up in onViewCreated for those buttons to work.
        if (!isCircularDisplay()) {
            return inflater.inflate(R.layout.tab_main_manual_rectangular, container, false);
        }
        return inflater.inflate(R.layout.tab_main_manual_circular, container, false);
    }
}
