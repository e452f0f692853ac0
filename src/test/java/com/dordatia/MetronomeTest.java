/*
 * Tests the metronome page and the Metronome sound generator, with the Speaker shadow capturing
 * what AudioOutput plays. Microphone.waitFor pumps the main looper while sound is produced on
 * another thread. metronomePage saves tempo, beats per bar and clicks per beat before building
 * MainActivity, so the page starts from those values. clicks decodes captured samples by matching
 * stretches against the three click sounds; the letters it returns show the bar structure and the
 * start offsets show spacing at 44100 samples per second. In these tests A marks a downbeat, E
 * another beat and D a subdivision.
 */
package com.dordatia;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.NumberPicker;
import android.widget.Spinner;
import android.widget.ToggleButton;

import androidx.viewpager2.widget.ViewPager2;

import com.dordatia.strobe.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Arrays;

import app.audio2.AudioOutput;
import app.audio2.Metronome;
import app.html.AppSettings;
import recording.RecordingExporter;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Speaker.class)
public class MetronomeTest {

    /**
     * One application context serves both the settings writes and the Metronome instances built
     * directly.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    private MainActivity metronomePage(int tempo, int beats, int clicks) {
        AppSettings.INSTANCE.setTunerType(context, AppSettings.TunerType.METRONOME);
        AppSettings.INSTANCE.setTempo(context, tempo);
        AppSettings.INSTANCE.setBeatsPerBar(context, beats);
        AppSettings.INSTANCE.setClicksPerBeat(context, clicks);
        return SettingsActivityTest.main();
    }

    /**
     * readWav returns a pair whose second element holds the 16-bit samples.
     */
    private static short[] sound(int resId) {
        return (short[]) RecordingExporter.INSTANCE.readWav(RuntimeEnvironment.getApplication(), resId).getSecond();
    }

    /** Where each click of the played samples begins, and which sound it is. */
    private static String clicks(short[] played, int[] starts) {
        StringBuilder kinds = new StringBuilder();
        int found = 0;
        // The search stops once starts is full, so the array's length caps how many clicks are
        // reported.
        for (int i = 0; i < played.length && found < starts.length; i++) {
            // A position is tried only if it or the next sample is nonzero, so long runs of
            // silence are passed over quickly.
            if (played[i] == 0 && (i + 1 >= played.length || played[i + 1] == 0)) {
                continue;
            }
            // Each candidate sound is read again from its resource at every position tried.
            for (int id : new int[] {R.raw.metronome_a6, R.raw.metronome_e6, R.raw.metronome_d6}) {
                short[] click = sound(id);
                // A click cut off by the end of the buffer is not counted.
                if (i + click.length <= played.length
                        && Arrays.equals(Arrays.copyOfRange(played, i, i + click.length), click)) {
                    kinds.append(id == R.raw.metronome_a6 ? 'A' : id == R.raw.metronome_e6 ? 'E' : 'D');
                    starts[found++] = i;
                    // Skips past the matched click; the loop's own i++ adds the last step.
                    i += click.length - 1;
                    break;
                }
            }
        }
        return kinds.toString();
    }

    /** The picker's wheel moves as it is drawn; Robolectric draws no frames, so this does. */
    private static void frames(View picker) {
        // Sixty 16 ms steps, about a second of looper time, each followed by computeScroll so the
        // scroller carries the wheel to its new value.
        for (int i = 0; i < 60; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(16));
            picker.computeScroll();
        }
    }

    @Test
    public void savedSettingsAreShownAndTheButtonsStepWithinRange() {
        // Starting at 298, +1 gives 299 and +5 stops at 300, and from 3 a -5 step stops at 1, so
        // the buttons clamp at both ends rather than wrap.
        MainActivity activity = metronomePage(298, 3, 2);
        NumberPicker picker = activity.findViewById(R.id.numberPicker);
        assertEquals(298, picker.getValue());
        assertEquals("3", ((Spinner) activity.findViewById(R.id.beatsPerBar)).getSelectedItem());
        assertEquals("2", ((Spinner) activity.findViewById(R.id.clicksPerBeat)).getSelectedItem());
        activity.findViewById(R.id.tempoPlus1).performClick();
        frames(picker);
        assertEquals(299, picker.getValue());
        assertEquals(299, AppSettings.INSTANCE.getTempo(activity));
        activity.findViewById(R.id.tempoPlus5).performClick();
        frames(picker);
        assertEquals(300, picker.getValue());
        assertEquals(300, AppSettings.INSTANCE.getTempo(activity));
        picker.setValue(3);
        activity.findViewById(R.id.tempoMinus5).performClick();
        frames(picker);
        assertEquals(1, picker.getValue());
        ((Spinner) activity.findViewById(R.id.beatsPerBar)).setSelection(4);
        shadowOf(Looper.getMainLooper()).idle();

        // A second activity reads the saved values back: tempo 1 and five beats per bar.
        MainActivity again = SettingsActivityTest.main();
        assertEquals(1, ((NumberPicker) again.findViewById(R.id.numberPicker)).getValue());
        assertEquals("5", ((Spinner) again.findViewById(R.id.beatsPerBar)).getSelectedItem());
    }

    @Test
    public void startPlaysTheBarFromItsDownbeatAtTheTempoAndStopEndsAfterTheClick() throws Exception {
        // At 240 bpm with three beats, the first second holds four clicks: downbeat, two beats,
        // and the next bar's downbeat.
        MainActivity activity = metronomePage(240, 3, 1);
        // take empties the captured sound, so count starts from zero for the wait below.
        Speaker.take();
        ToggleButton startStop = activity.findViewById(R.id.startStop);
        startStop.performClick();
        Microphone.waitFor(() -> Speaker.count() >= 44100);
        int[] starts = new int[4];
        short[] played = Speaker.take();
        assertEquals("AEEA", clicks(played, starts));
        // 44100 * 60 / 240 samples apart.
        assertArrayEquals(new int[] {0, 11025, 22050, 33075}, starts);

        // After stop the toggle unchecks, and once output has ended another 300 ms brings no more
        // samples.
        startStop.performClick();
        Microphone.waitFor(() -> !AudioOutput.INSTANCE.isPlaying());
        assertFalse(startStop.isChecked());
        Speaker.take();
        Thread.sleep(300);
        assertEquals(0, Speaker.take().length);
    }

    @Test
    public void tapsSetTheTempoWithinThePickersRange() throws Exception {
        MainActivity activity = metronomePage(60, 4, 1);
        View tap = activity.findViewById(R.id.buttonTap);
        NumberPicker picker = activity.findViewById(R.id.numberPicker);
        long now = SystemClock.uptimeMillis();
        MotionEvent down = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 0, 0, 0);
        // A first move takes the touch path once, so the taps themselves are not late.
        tap.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 0, 0, 0));
        // Four taps half a second apart give 120, then four taps 100 ms apart would give 600.
        long at = System.nanoTime() + 100_000_000L;
        // The loop busy-waits on nanoTime so each tap lands close to its planned time; the first
        // lands about 100 ms after the start.
        for (int i = 0; i < 8; i++) {
            // Taps 1 to 3 follow 500 ms apart, then taps 4 to 7 follow 100 ms apart.
            at += i == 0 ? 0 : i < 4 ? 500_000_000L : 100_000_000L;
            while (System.nanoTime() < at) {
                Thread.yield();
            }
            // The same ACTION_DOWN event is sent for every tap.
            tap.dispatchTouchEvent(down);
            if (i == 3) {
                // After four taps 500 ms apart the tempo is 60000 / 500 = 120.
                assertEquals(120, picker.getValue());
                assertEquals(120, AppSettings.INSTANCE.getTempo(activity));
            }
        }
        // The picker's top is 300, so the fast taps end there, and the saved tempo matches.
        assertEquals(300, picker.getValue());
        assertEquals(300, AppSettings.INSTANCE.getTempo(activity));

        // What is shown is what plays: 44100 * 60 / 300 samples apart.
        Speaker.take();
        activity.findViewById(R.id.startStop).performClick();
        // One gap of 8820 samples plus a click's length, so the second click is captured whole.
        Microphone.waitFor(() -> Speaker.count() >= 8820 + 1764);
        int[] starts = new int[2];
        assertEquals("AE", clicks(Speaker.take(), starts));
        assertEquals(8820, starts[1] - starts[0]);
        activity.findViewById(R.id.startStop).performClick();
        Microphone.waitFor(() -> !AudioOutput.INSTANCE.isPlaying());
    }

    @Test
    public void finalizingAnIdleMetronomeLeavesThePlayingOneSounding() {
        // A second Metronome that never played is finalized directly, and the one already playing
        // through the shared AudioOutput must keep sounding.
        MainActivity activity = metronomePage(120, 4, 1);
        activity.findViewById(R.id.startStop).performClick();
        Microphone.waitFor(AudioOutput.INSTANCE::isPlaying);
        new Metronome(context).finalize();
        assertTrue(AudioOutput.INSTANCE.isPlaying());
        Speaker.take();
        // Two beats at 120 bpm and a click's length hold two whole clicks.
        Microphone.waitFor(() -> Speaker.count() >= 44100 + 1764);
        assertEquals(2, clicks(Speaker.take(), new int[2]).length());
        activity.findViewById(R.id.startStop).performClick();
        Microphone.waitFor(() -> !AudioOutput.INSTANCE.isPlaying());
    }

    @Test
    public void leavingThePageStopsTheMetronome() throws Exception {
        // Moving the pager to page 1 leaves the metronome page, which must stop playback and
        // uncheck the toggle.
        MainActivity activity = metronomePage(120, 4, 1);
        ToggleButton startStop = activity.findViewById(R.id.startStop);
        startStop.performClick();
        Microphone.waitFor(AudioOutput.INSTANCE::isPlaying);
        assertTrue(AudioOutput.INSTANCE.isPlaying());
        ((ViewPager2) activity.findViewById(R.id.mainViewPager)).setCurrentItem(1, false);
        Microphone.waitFor(() -> !AudioOutput.INSTANCE.isPlaying());
        assertFalse(startStop.isChecked());
        assertFalse(AudioOutput.INSTANCE.isPlaying());
    }

    @Test
    public void clicksCountBeatsAndSubdivisionsAndAGapClearsTheTaps() {
        // The generator is driven without AudioOutput, so the fields that starting would set are
        // set here to begin at the first beat of a bar.
        Metronome metronome = new Metronome(context);
        metronome.setBpm(120);
        metronome.setBeatsPerBar(2);
        metronome.setSubdivisions(2);
        metronome.stopped = false;
        metronome.beatIndex = 0;
        metronome.subdivisionIndex = 0;
        // At 120 bpm with two subdivisions a click comes every 44100 * 60 / 120 / 2 = 11025
        // samples, and the extra 100 samples bring the buffer to 44200.
        short[] buffer = new short[11025 * 4 + 100];
        // The second argument counts on from where the previous buffer ended, and true means there
        // is still sound to play.
        assertTrue(metronome.fillBuffer(buffer, 0, 44100));
        int[] starts = new int[4];
        // Two beats of two clicks each: downbeat, subdivision, second beat, subdivision.
        assertEquals("ADED", clicks(buffer, starts));
        assertArrayEquals(new int[] {0, 11025, 22050, 33075}, starts);

        // Stopped, the downbeat that began at 44100 plays to its end, then the output may stop.
        metronome.stop();
        assertTrue(metronome.fillBuffer(new short[200], buffer.length, 44100));
        assertFalse(metronome.fillBuffer(new short[4410], buffer.length + 200, 44100));

        // Taps 400 ms apart give 60000 / 400 = 150 bpm.
        metronome.lastNanoTime = System.nanoTime() - 400_000_000L;
        assertEquals(150, metronome.tick());
        // A five-second gap yields no new tempo; the result stays 150.
        metronome.lastNanoTime = System.nanoTime() - 5_000_000_000L;
        assertEquals(150, metronome.tick());
        metronome.lastNanoTime = System.nanoTime() - 1_000_000_000L;
        // The next 1 s interval gives 60 by itself, not an average with the 400 ms one, since the
        // gap cleared the earlier taps.
        assertEquals(60, metronome.tick());
    }
}
