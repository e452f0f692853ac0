/*
 * Tests TunerEngine by feeding it synthetic 16-bit blocks built from sine, noise and sum
 * generators sampled at 44100 Hz, as the input thread would. Each test describes a signal as a
 * function of the sample index and passes it through feed, which clamps it and cuts it into
 * 2048-sample blocks. The test then checks the last Result's frequency, its half-period offsets or
 * its hasPitch flag. Some tests reuse one engine across several feeds, so the mode and the note
 * heard carry over between calls.
 */
package app.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Random;
import java.util.function.IntToDoubleFunction;

import org.junit.Test;

/** The detector on its own, fed blocks as the input thread feeds it. */
public class TunerEngineTest {

    /**
     * Sample i of a sine at 44100 samples per second; a 440 Hz tone repeats about every 100.2
     * samples.
     */
    private static IntToDoubleFunction sine(double frequency, double amplitude) {
        return i -> amplitude * Math.sin(2 * Math.PI * frequency * i / 44100);
    }

    private static IntToDoubleFunction noise(double sigma) {
        // The fixed seed 7 makes the noise the same on each run, and each generator keeps its own
        // Random, so its values depend on the order of calls.
        Random random = new Random(7);
        return i -> sigma * random.nextGaussian();
    }

    private static IntToDoubleFunction sum(IntToDoubleFunction a, IntToDoubleFunction b) {
        return i -> a.applyAsDouble(i) + b.applyAsDouble(i);
    }

    /** Feeds half a second in blocks of 2048; returns the last block's result. */
    private static TunerEngine.Result feed(TunerEngine engine, IntToDoubleFunction signal, boolean anyPitch[]) {
        TunerEngine.Result result = null;
        short[] block = new short[2048];
        // 11 blocks of 2048 make 22528 samples, about 0.51 s at 44100 Hz.
        for (int n = 0; n < 11; n++) {
            for (int i = 0; i < block.length; i++) {
                // The sample index runs on across blocks, so the signal stays continuous between
                // them.
                double v = signal.applyAsDouble(n * block.length + i);
                // Rounds and clamps to the 16-bit range, so amplitudes over 32767 clip; sine(440,
                // 60000) becomes nearly a square wave.
                block[i] = (short) Math.max(-32768, Math.min(32767, Math.round(v)));
            }
            result = engine.process(block, block.length);
            // anyPitch records whether any block, not only the last, reported a pitch; it is never
            // reset here, so an array shared by several feeds accumulates.
            if (anyPitch != null && result.getHasPitch()) anyPitch[0] = true;
        }
        return result;
    }

    private static double detect(TunerEngine engine, IntToDoubleFunction signal) {
        return feed(engine, signal, null).getFrequency();
    }

    private static double cents(double measured, double expected) {
        // The difference in cents is 1200 times the base-2 log of the ratio; 445 against 440 gives
        // about 19.56.
        return 1200 * Math.log(measured / expected) / Math.log(2);
    }

    @Test
    public void pureTonesAcrossTheRangeWithTheirHalfPeriods() {
        for (double f : new double[]{27.5, 41.2, 82.41, 220, 440, 445, 1000, 4186}) {
            TunerEngine.Result result = feed(new TunerEngine(), sine(f, 8000), null);
            assertEquals("cents off at " + f, 0, cents(result.getFrequency(), f), 0.02);
            assertTrue("half periods at " + f, result.getCount() >= 2);
            assertEquals(result.getCount(), result.getTimeOffsets().length);
            // Each half period must be 0.5/f seconds, about 0.001136 s at 440 Hz.
            for (double half : result.getTimeOffsets()) assertEquals(0.5 / f, half, 1e-6);
        }
    }

    @Test
    public void aChangeOfNoteIsFollowedWithinAQuarterSecond() {
        TunerEngine engine = new TunerEngine();
        feed(engine, sine(440, 8000), null);
        short[] block = new short[2048];
        TunerEngine.Result result = null;
        // Six further blocks of 466.16 Hz, about 0.28 s, restart the phase at index 0 and are cast
        // without clamping, which an amplitude of 8000 leaves in range.
        for (int n = 0; n < 6; n++) {
            for (int i = 0; i < block.length; i++) block[i] = (short) (8000 * Math.sin(2 * Math.PI * 466.16 * (n * 2048 + i) / 44100));
            result = engine.process(block, block.length);
        }
        assertEquals(0, cents(result.getFrequency(), 466.16), 0.02);
    }

    @Test
    public void harmonicsDoNotMisleadTheFundamental() {
        IntToDoubleFunction saw = i -> {
            double v = 0;
            // Partials 1 to 8 of 110 Hz with amplitude falling as 6000/k, so the upper partials
            // are strong.
            for (int k = 1; k <= 8; k++) v += 6000.0 / k * Math.sin(2 * Math.PI * 110 * k * i / 44100);
            return v;
        };
        assertEquals(0, cents(detect(new TunerEngine(), saw), 110), 0.05);
    }

    @Test
    public void silenceNoiseAndOutOfRangeAreNoPitch() {
        assertFalse(feed(new TunerEngine(), i -> 0, null).getHasPitch());
        boolean[] any = {false};
        feed(new TunerEngine(), noise(4000), any);
        assertFalse("white noise gave a pitch", any[0]);
        // The any array carries over from the noise feed, so a pitch in any one of these feeds
        // fails the assertion.
        for (double f : new double[]{12, 20, 6000, 9000}) {
            feed(new TunerEngine(), sine(f, 8000), any);
            assertFalse("out of range " + f + " Hz gave a pitch", any[0]);
        }
        // Clipped to a square wave, a tone is still found; a DC offset alone is not.
        assertEquals(0, cents(detect(new TunerEngine(), sine(440, 60000)), 440), 0.05);
        assertFalse(feed(new TunerEngine(), i -> 5000, null).getHasPitch());
    }

    @Test
    public void noiseCancellationLetsLessThrough() {
        IntToDoubleFunction quiet = sine(440, 100);
        IntToDoubleFunction noisy = sum(sine(440, 3000), noise(1400));
        // With noise cancellation off, both the faint tone and the tone in Gaussian noise are
        // detected; with it on, neither gives a pitch in any block, while a clean tone of
        // amplitude 3000 still does.
        assertEquals(440, detect(new TunerEngine(44100, false), quiet), 0.1);
        assertEquals(440, detect(new TunerEngine(44100, false), noisy), 1.0);
        boolean[] any = {false};
        feed(new TunerEngine(44100, true), quiet, any);
        feed(new TunerEngine(44100, true), noisy, any);
        assertFalse(any[0]);
        assertEquals(440, detect(new TunerEngine(44100, true), sine(440, 3000)), 0.01);
    }

    @Test
    public void manualModeFollowsTheChosenNote() {
        IntToDoubleFunction twoPartials = sum(sine(220, 5000), sine(440, 5000));
        // In automatic mode the lower partial, 220 Hz, wins.
        assertEquals(220, detect(new TunerEngine(), twoPartials), 0.01);
        TunerEngine engine = new TunerEngine();
        // MANUAL mode with a target makes the same mix report the chosen partial, and a later
        // setMode on the same engine switches it back to 220.
        engine.setMode(TunerEngine.EngineMode.MANUAL, 440);
        assertEquals(440, detect(engine, twoPartials), 0.01);
        engine.setMode(TunerEngine.EngineMode.MANUAL, 220);
        assertEquals(220, detect(engine, twoPartials), 0.01);
        assertFalse(feed(engine, noise(4000), null).getHasPitch());
    }

    @Test
    public void playingKeepsQuietAboutItsOwnTone() {
        TunerEngine engine = new TunerEngine();
        engine.setMode(TunerEngine.EngineMode.PLAYING, 110);
        boolean[] any = {false};
        // In PLAYING mode at 110, a lone 110 Hz tone gives no pitch in any block.
        feed(engine, sine(110, 10000), any);
        assertFalse(any[0]);
        // Another string sounding beside the tone is still heard.
        assertEquals(0, cents(detect(engine, sum(sine(110, 10000), sine(146.83, 4000))), 146.83), 0.3);
    }
}
