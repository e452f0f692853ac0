/*
 * Runs MainActivity under Robolectric with the real audio threads, a shadowed microphone and the
 * Speaker shadow, and checks what reaches the view models, the indicator and the speaker. start
 * stores the page, can grant the record permission and sets up the activity. run then alternates
 * real sleeps with idling of the main looper, so values the audio thread posts get delivered.
 * Tests drive input through Microphone or playChord, act on page views, and read results from
 * meterViewModel, pitchViewModel, Speaker.take or saved WAV files. finish tears the activity down
 * after each test.
 */
package com.dordatia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.fragment.app.DialogFragment;

import com.dordatia.strobe.R;
import com.dordatia.view.frequency.FrequencyView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;

import java.io.File;
import java.time.Duration;

import app.audio.AudioInputThread;
import app.audio.TunerEngine;
import app.audio2.AudioOutput;
import app.dialog.FeedbackDialogFragment;
import app.html.AppSettings;
import kotlin.Pair;
import recording.RecordingExporter;
import viewmodel.PitchViewModel;

/** The audio jobs run from the start, with the microphone fed by Robolectric. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Speaker.class)
public class AudioTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    /**
     * The tuner type and the permission are set before setup, so the activity starts on that page
     * with or without microphone access; the 100 ms run lets it post its first values.
     */
    private MainActivity start(AppSettings.TunerType page, boolean granted) {
        AppSettings.INSTANCE.setTunerType(app, page);
        if (granted) shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        run(100);
        return activity;
    }

    @After
    public void finish() {
        // The activity is torn down only when a test reached start; clearing the source keeps a
        // playChord microphone from feeding the next test.
        if (controller != null) controller.pause().stop().destroy();
        ShadowAudioRecord.clearSource();
    }

    /** Lets the audio thread run while the main looper runs what it posts. */
    private static void run(long millis) {
        // 20 ms steps, so 100 ms gives five sleeps and five looper idles; values sent with
        // postValue arrive only when the main looper runs.
        for (long t = 0; t < millis; t += 20) {
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }

    /** A microphone that hears several equally loud sines. */
    private static void playChord(double... frequencies) {
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            // The position carries over between reads, so the chord stays continuous across
            // buffers.
            long position;

            @Override
            public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                for (int i = 0; i < size; i++, position++) {
                    double v = 0;
                    // Each sine has amplitude 8000, so two together stay within 16000 and fit a
                    // short without clamping.
                    for (double f : frequencies) v += 8000 * Math.sin(2 * Math.PI * f * position / 44100);
                    data[offset + i] = (short) v;
                }
                try {
                    // Sleeping for the buffer's duration, about 46 ms for 2048 samples, paces
                    // reads at roughly real time.
                    Thread.sleep(size * 1000L / 44100);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                Microphone.heard.addAndGet(size);
                return size;
            }
        });
    }

    private View page(int index) {
        // ViewPager2 fragments are tagged "f" plus the item index; page 1 is the strobe page and
        // page 2 the manual page.
        return activity.getSupportFragmentManager().findFragmentByTag("f" + index).requireView();
    }

    private double handedOn() {
        // -1 means nothing was posted yet, unlike 0, which is a posted value for no pitch.
        Double value = activity.meterViewModel.getLiveData().getValue();
        return value == null ? -1 : value;
    }

    /** The frequency of 16-bit samples from their upward zero crossings. */
    private static double frequencyOf(short[] s) {
        double first = -1, last = -1;
        int periods = -1;
        for (int i = 1; i < s.length; i++) {
            // An upward crossing is a negative previous sample followed by one at zero or above.
            if (s[i - 1] < 0 && s[i] >= 0) {
                // Linear interpolation places the crossing between samples: -100 followed by 300
                // puts it a quarter of the way along, at i - 1 + 0.25.
                last = i - 1 + s[i - 1] / (double) (s[i - 1] - s[i]);
                if (first < 0) first = last;
                // periods starts at -1, so the first crossing only marks the start and each later
                // one completes a period.
                periods++;
            }
        }
        // Periods over the span in samples, times 44100 samples per second; fewer than two
        // crossings give 0.
        return periods > 0 ? 44100 * periods / (last - first) : 0;
    }

    /** The note under the indicator's pointer, as drawn, with its octave. */
    private static String noteOf(FrequencyView view) {
        // round minus floor of the halftone is 0 or 1, so the index is 3, or 4 when the halftone
        // rounds up; 0.6 gives 4.
        int i = 3 + (int) (Math.round(view.getHalftone()) - Math.floor(view.getHalftone()));
        return view.labels[i] + view.accidentalLabels[i] + view.numberLabels[i];
    }

    private FrequencyView indicatorHearing(double frequency) {
        start(AppSettings.TunerType.STROBE, true);
        Microphone.play(frequency);
        // 1.5 s of input before the handed-on frequency must match to within 0.01 Hz.
        Microphone.listen(1500);
        assertEquals(frequency, handedOn(), 0.01);
        return page(1).findViewById(R.id.indicatorView);
    }

    @Test
    public void a440ShowsA4InTune() {
        FrequencyView view = indicatorHearing(440);
        assertEquals("A4", noteOf(view));
        assertEquals("0.0 c", view.readingLabel);
        PitchViewModel.StrobeUpdate strobe = activity.pitchViewModel.getLiveData().getValue();
        assertEquals(440, strobe.getFrequency(), 1e-9);
        assertTrue(strobe.getCount() > 0);
        assertEquals(strobe.getCount(), strobe.getTimeOffsets().length);
        // Every half period equals 0.5/440 s, so the strobe runs at the heard frequency.
        for (double half : strobe.getTimeOffsets()) assertEquals(0.5 / 440, half, 1e-6);
    }

    @Test
    public void a445ShowsA4SharpByCents() {
        FrequencyView view = indicatorHearing(445);
        assertEquals("A4", noteOf(view));
        // 1200·log2(445/440) is 19.56, shown to one decimal with a sign.
        assertEquals("+19.6 c", view.readingLabel);
    }

    @Test
    public void a220ShowsA3() {
        FrequencyView view = indicatorHearing(220);
        assertEquals("A3", noteOf(view));
        assertEquals("0.0 c", view.readingLabel);
    }

    @Test
    public void silenceIsHandedOnAsNoPitch() {
        start(AppSettings.TunerType.STROBE, true);
        Microphone.play(440);
        Microphone.listen(1000);
        assertEquals(440, handedOn(), 0.01);
        // play(0) gives silence; after it the meter holds exactly 0 and the strobe gets no half
        // periods.
        Microphone.play(0);
        Microphone.listen(500);
        assertEquals(0, handedOn(), 0);
        assertEquals(0, activity.pitchViewModel.getLiveData().getValue().getTimeOffsets().length);
    }

    @Test
    public void manualPageFollowsTheChosenNote() {
        // C3 and C4 together: the auto tuner hears C3, the manual one the partial it is set to.
        playChord(130.81, 261.63);
        // The chord is set before start so the input thread reads it from its first buffer.
        start(AppSettings.TunerType.STROBE_MANUAL, true);
        TunerEngine engine = AudioInputThread.getInstance().getEngine();
        assertEquals(TunerEngine.EngineMode.MANUAL, engine.getMode());
        // The manual page's engine starts at 440 Hz; pressing C retargets it to 261.63 Hz, C4.
        assertEquals(440, engine.getTargetFrequency(), 1e-9);
        page(2).findViewById(R.id.buttonC).performClick();
        assertEquals(261.63, engine.getTargetFrequency(), 0.01);
        assertEquals("C4", ((TextView) page(2).findViewById(R.id.textViewStrobeTone)).getText().toString());
        Microphone.listen(1000);
        assertEquals(261.63, handedOn(), 0.01);
        // The strobe's half periods are C4's, pulled a little by the louder C3 beside it.
        double[] halves = activity.pitchViewModel.getLiveData().getValue().getTimeOffsets();
        double sum = 0;
        for (double half : halves) {
            // Each half period may be within 10% of C4's, and their mean within 1%.
            assertEquals(0.5 / 261.63, half, 0.1 * 0.5 / 261.63);
            sum += half;
        }
        assertEquals(0.5 / 261.63, sum / halves.length, 0.01 * 0.5 / 261.63);
        // Lowering the octave retargets to C3, 130.81 Hz, and the meter follows within a second.
        page(2).findViewById(R.id.buttonOctaveDecrease).performClick();
        Microphone.listen(1000);
        assertEquals(130.81, handedOn(), 0.01);
        // The chosen note's button again plays its tone.
        page(2).findViewById(R.id.buttonC).performClick();
        Microphone.listen(500);
        // The first take is thrown away, so the samples measured are those gathered in the
        // following 500 ms.
        Speaker.take();
        Microphone.listen(500);
        assertEquals(130.81, frequencyOf(Speaker.take()), 0.05);
        // A new input thread after a pause follows the page's note too.
        controller.pause().resume();
        run(100);
        // The engine is looked up again, since the instance fetched before the pause is not the
        // one to check.
        engine = AudioInputThread.getInstance().getEngine();
        assertEquals(TunerEngine.EngineMode.MANUAL, engine.getMode());
        assertEquals(130.81, engine.getTargetFrequency(), 0.01);
    }

    @Test
    public void stringButtonsPlayOneStringAtATime() {
        start(AppSettings.TunerType.STROBE, true);
        Microphone.play(110);
        LinearLayout strings = page(1).findViewById(R.id.stringButtons);
        // In standard tuning E2 A2 D3 G3 B3 E4, child 1 is A2 and child 3 is G3, which is 196 Hz.
        ToggleButton a2 = (ToggleButton) strings.getChildAt(1);
        ToggleButton g3 = (ToggleButton) strings.getChildAt(3);
        assertEquals("A2", a2.getText().toString());
        a2.performClick();
        Microphone.listen(700);
        Speaker.take();
        Microphone.listen(500);
        assertEquals(110, frequencyOf(Speaker.take()), 0.05);
        // The microphone hears only the app's own tone: nothing is handed on.
        assertEquals(TunerEngine.EngineMode.PLAYING, AudioInputThread.getInstance().getEngine().getMode());
        // 0 rather than -1: a value was posted, and it means no pitch.
        assertEquals(0, handedOn(), 0);

        g3.performClick();
        // Checking G3 unchecks A2, so only one string plays.
        assertFalse(a2.isChecked());
        Microphone.listen(500);
        Speaker.take();
        Microphone.listen(500);
        assertEquals(196, frequencyOf(Speaker.take()), 0.05);

        g3.performClick();
        assertFalse(g3.isChecked());
        Microphone.listen(500);
        Speaker.take();
        Microphone.listen(500);
        // With the last string unchecked, the speaker gets no samples, output stops and the engine
        // is back in AUTO.
        assertEquals(0, Speaker.take().length);
        assertFalse(AudioOutput.INSTANCE.isPlaying());
        assertEquals(TunerEngine.EngineMode.AUTO, AudioInputThread.getInstance().getEngine().getMode());
    }

    @Test
    public void aStringPlaysAgainAfterItsOutputFailed() {
        start(AppSettings.TunerType.STROBE, true);
        Microphone.play(110);
        ToggleButton a2 = (ToggleButton) ((LinearLayout) page(1).findViewById(R.id.stringButtons)).getChildAt(1);
        // With AudioTrack.play throwing IllegalStateException, the output thread ends; waitFor
        // blocks until it is no longer alive.
        ShadowAudioTrack.enableIllegalStateOnPlay(true);
        a2.performClick();
        Microphone.waitFor(() -> !AudioOutput.thread.isAlive());
        ShadowAudioTrack.enableIllegalStateOnPlay(false);
        // After the failure the button is clicked twice more, and the string must then still sound
        // at 110 Hz.
        a2.performClick();
        a2.performClick();
        Microphone.listen(500);
        Speaker.take();
        Microphone.listen(500);
        assertEquals(110, frequencyOf(Speaker.take()), 0.05);
    }

    @Test
    public void recordingToggledOnAndOffAddsOneWavFile() {
        start(AppSettings.TunerType.STROBE, true);
        Microphone.play(440);
        String prefix = "dordatia-recording-";
        // Counting first lets the test pass whatever recordings already exist.
        int before = RecordingExporter.INSTANCE.countRecordings(activity, prefix);
        FeedbackDialogFragment.Companion.show(activity.getSupportFragmentManager());
        run(100);
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("FeedbackDialogFragment");
        ToggleButton toggle = dialog.requireDialog().findViewById(R.id.toggleRecording);
        toggle.performClick();
        // 600 ms of a 440 Hz tone; the WAV must hold more than 44100/3 = 14700 samples.
        Microphone.listen(600);
        toggle.performClick();
        assertEquals(before + 1, RecordingExporter.INSTANCE.countRecordings(activity, prefix));
        TextView label = dialog.requireDialog().findViewById(R.id.numberOfSamples);
        assertEquals("Recorded samples: " + (before + 1), label.getText().toString());

        // The new recording is read at index before, the position after the earlier ones.
        File file = RecordingExporter.INSTANCE.collectRecordings(activity, prefix).get(before);
        Pair<Integer, short[]> wav = RecordingExporter.INSTANCE.readWav(file);
        assertNotNull(wav);
        assertEquals(44100, (int) wav.getFirst());
        assertTrue(wav.getSecond().length > 44100 / 3);
        assertEquals(440, frequencyOf(wav.getSecond()), 0.01);

        // The metronome's clicks read through the same code.
        Pair<Integer, short[]> click = RecordingExporter.INSTANCE.readWav(activity, R.raw.metronome_a6);
        assertEquals(44100, (int) click.getFirst());
        // 1764 samples at 44100 Hz is 40 ms.
        assertEquals(1764, click.getSecond().length);
    }

    @Test
    public void withoutPermissionNothingRunsUntilGranted() {
        start(AppSettings.TunerType.STROBE, false);
        assertFalse(AudioInputThread.isRunning());
        String[] permissions = {Manifest.permission.RECORD_AUDIO};
        // Request code 1 with -1, the denied result, shows the permissions dialog and starts
        // nothing; 0, the granted result after the grant, starts the input thread at once, with no
        // looper idle.
        activity.onRequestPermissionsResult(1, permissions, new int[]{-1});
        run(100);
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("PermissionsDialogFragment"));
        assertFalse(AudioInputThread.isRunning());
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        activity.onRequestPermissionsResult(1, permissions, new int[]{0});
        assertTrue(AudioInputThread.isRunning());
    }
}
