/*
 * Produces metronome clicks as 16-bit PCM for AudioOutput's playback thread. fillBuffer receives a
 * running frame offset and starts a click every 2,646,000 / (bpm * subdivisions) frames, choosing
 * the downbeat, beat or subdivision sound from beatIndex and subdivisionIndex. reset() sets up a
 * fresh beat grid and starts output. stop() only sets a flag, so the sound already playing
 * finishes before fillBuffer returns false. tick() is a separate tap-tempo path that plays a click
 * through a SoundPool and sets bpm from averaged tap gaps.
 */
package app.audio2;

import android.content.Context;
import android.media.SoundPool;
import android.util.Log;

import com.dordatia.strobe.R;

import kotlin.Pair;

import java.util.concurrent.TimeUnit;

import recording.RecordingExporter;

import kotlin.jvm.internal.DefaultConstructorMarker;

import util.MovingAverage;

import kotlin.math.MathKt;
import kotlin.ranges.RangesKt;

public final class Metronome implements AudioOutput.DataProvider {
    public static final Companion COMPANION = new Companion(null);
    public final short[] downbeatSound;
    public final short[] beatSound;
    public final short[] subdivisionSound;

    public SoundPool soundPool;
    public final int clickSoundId;

    /**
     * Frame at which the current click began, kept as a double so fractional beat lengths don't
     * drift. Negative infinity means there is no anchor yet.
     */
    public double beatPosition;
    public short[] currentClick;
    public boolean stopped;
    /**
     * beatIndex stays within 0..beatsPerBar-1 and subdivisionIndex within 0..subdivisions-1, both
     * stepped by advanceBeat.
     */
    public int beatIndex;
    public int subdivisionIndex;
    public int bpm = 60;
    public int beatsPerBar = 1;
    public int subdivisions = 1;
    public final MovingAverage intervalAverage = new MovingAverage();
    /**
     * Starts at zero, so the first tap yields a huge gap and clears the average.
     */
    public long lastNanoTime;

    public static final class Companion {
        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        public Companion() {
        }
    }

    public Metronome(Context context) {
        beatPosition = Double.NEGATIVE_INFINITY;

        downbeatSound = loadSound(context, R.raw.metronome_a6);
        beatSound = loadSound(context, R.raw.metronome_e6);
        subdivisionSound = loadSound(context, R.raw.metronome_d6);

        soundPool = new SoundPool.Builder().setMaxStreams(4).build();
        clickSoundId = soundPool.load(context, R.raw.metronome_a6, 1);
    }

    /**
     * With 4 beats and 2 subdivisions the pairs go (0,0),(0,1),(1,0)…(3,1),(0,0). The second check
     * also wraps beatIndex after beatsPerBar shrinks.
     */
    public final void advanceBeat() {
        subdivisionIndex++;
        if (this.subdivisionIndex >= this.subdivisions) {
            this.beatIndex++;
            this.subdivisionIndex = 0;
        }
        if (this.beatIndex >= this.beatsPerBar) {
            this.beatIndex = 0;
        }
    }

    /*
        Returns false if client should stop playing
     */
    @Override
    public boolean fillBuffer(short[] data, long position, int sampleRate) {
        // Samples per click at 44100 Hz: 44100 * 60 / (bpm * subdivisions)
        double beatDuration = 2.646E6 / ((double) this.bpm * this.subdivisions);
        // Keeps the anchor no more than one beat behind, so skipped time is never replayed. At 60
        // bpm from position 0 the anchor becomes -44100 and the first click falls on frame 0.
        beatPosition = RangesKt.coerceAtLeast(beatPosition, position - beatDuration);
        long nextBeatPosition = (long) (beatPosition + beatDuration);

        for (int i = 0; i < data.length; i++) {
            long pos = position + i;
            if (pos >= nextBeatPosition && !this.stopped) {
                // Chosen before advanceBeat, because the indices describe the click that starts
                // now.
                currentClick = this.beatIndex == 0 && this.subdivisionIndex == 0 ? downbeatSound : this.subdivisionIndex == 0 ? this.beatSound : this.subdivisionSound;
                advanceBeat();
                // Adds the exact double, so a length like 27278.35 (97 bpm) keeps its remainder.
                beatPosition += beatDuration;
                nextBeatPosition = (long) (beatPosition + beatDuration);
            }
            // Frames since the click began, measured from the truncated anchor.
            int offset = (int) (pos - (long) beatPosition);
            if (this.currentClick != null) {
                if (this.currentClick.length <= offset) {
                    this.currentClick = null;
                    data[i] = 0x0000;
                } else {
                    data[i] = this.currentClick[offset];
                }
            } else {
                data[i] = 0x0000;
            }
        }

        // After stop, this stays true until the last click has fully played out.
        return !this.stopped || this.currentClick != null;
    }

    public final short[] loadSound(Context context, int resId) {
        Pair wav = RecordingExporter.INSTANCE.readWav(context, resId);
        if (wav == null) {
            Log.e("Metronome", "Couldn't find WAV resource " + resId);
            // A missing resource gives 100 zero samples, so that click is silent.
            return new short[100];
        }
        if (((Number) wav.getFirst()).intValue() != 44100) {
            // The samples are still used as-is by the 44100 Hz track.
            Log.w("Metronome", "WAV wile with unexpected sample rate of " + wav.getFirst());
        }
        return (short[]) wav.getSecond();
    }

    public final void refreshPlayback() {
        // If output is playing, the current click finishes and the track stops. Otherwise the
        // metronome restarts.
        if (AudioOutput.INSTANCE.isPlaying()) {
            stop();
        } else {
            reset();
        }
    }

    public final void setBeatsPerBar(int beatsPerBar) {
        if (this.beatsPerBar == beatsPerBar) {
            return;
        }
        this.beatsPerBar = beatsPerBar;
        // Also wraps beatIndex if it now lies beyond the new bar.
        advanceBeat();
    }

    public final void setBpm(int bpm) {
        if (this.bpm == bpm) {
            return;
        }
        // The next fillBuffer uses the new length from the existing anchor.
        this.bpm = bpm;
    }

    /*
        Called automatically by garbage collector.
     */
    @Override
    public final void finalize() {
        // Stops the shared output only while this metronome is the provider it plays.
        AudioOutput.PlaybackThread playbackThread = AudioOutput.thread;
        if (playbackThread != null && playbackThread.getProvider() == this) {
            AudioOutput.INSTANCE.stop();
        }
    }

    public final void setSubdivisions(int subdivisions) {
        if (this.subdivisions == subdivisions) {
            return;
        }
        this.subdivisions = subdivisions;
        advanceBeat();
    }

    @Override
    public void stop() {
        this.stopped = true;
    }

    /**
     * Clearing the anchor, the counters and the stop flag lets the next buffer place beats afresh,
     * starting with the downbeat.
     */
    public final void reset() {
        this.beatPosition = Double.NEGATIVE_INFINITY;
        this.beatIndex = 0;
        this.subdivisionIndex = 0;
        this.stopped = false;
        // AudioOutput keeps its thread when this metronome is already the provider.
        AudioOutput.INSTANCE.start(this);
    }

    // Tap tempo: derives the bpm from the average time between taps
    public final int tick() {
        long nanoTime = System.nanoTime();
        long elapsed = nanoTime - this.lastNanoTime;
        this.lastNanoTime = nanoTime;

        // Halts the running metronome while the user taps.
        if (AudioOutput.INSTANCE.isPlaying()) {
            stop();
        }

        SoundPool pool = soundPool;
        if (pool != null) {
            pool.play(clickSoundId, 1.0f, 1.0f, 1, 0, 1.0f);
        }

        // toSeconds truncates, so the average resets only after gaps of at least 4 s, and bpm
        // keeps its old value.
        if (TimeUnit.NANOSECONDS.toSeconds(elapsed) > 3) {
            intervalAverage.clear();
        } else {
            intervalAverage.add((int) TimeUnit.NANOSECONDS.toMicros(elapsed));
            // 60,000,000 µs / average gap: a 500,000 µs average gives 120 bpm.
            bpm = MathKt.roundToInt((((double) TimeUnit.SECONDS.toMicros(1)) * 60.0d) / intervalAverage.average());
        }
        return this.bpm;
    }
}
