package com.dordatia;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.robolectric.shadows.ShadowAudioRecord;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BooleanSupplier;

/**
 * Test host's microphone: feeds AudioRecord a sine tone (0 Hz for silence), or the samples of a
 * WAV file over and over, at the pace a real microphone delivers them.
 */
public final class Microphone implements ShadowAudioRecord.AudioRecordSource {

    /** The samples every source has delivered so far. */
    static final AtomicLong heard = new AtomicLong();

    private final double frequency;
    private final short[] samples;
    private long position;

    private Microphone(double frequency, short[] samples) {
        this.frequency = frequency;
        this.samples = samples;
    }

    /**
     * Runs the main looper until the condition holds, however long a busy machine takes for it (at
     * most a minute).
     */
    public static void waitFor(BooleanSupplier done) {
        for (long end = System.currentTimeMillis() + 60_000; !done.getAsBoolean() && System.currentTimeMillis() < end; ) {
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }

    /** Runs the main looper until the microphone has delivered this much more sound. */
    public static void listen(long millis) {
        long target = heard.get() + millis * 44100 / 1000;
        waitFor(() -> heard.get() >= target);
    }

    /** From now on AudioRecord hears this tone. */
    public static void play(double frequency) {
        ShadowAudioRecord.setSource(new Microphone(frequency, null));
    }

    /** From now on AudioRecord hears the first channel of this 16-bit PCM WAV file, looped. */
    public static void playWav(File file) throws IOException {
        ByteBuffer wav = ByteBuffer.wrap(Files.readAllBytes(file.toPath())).order(ByteOrder.LITTLE_ENDIAN);
        int channels = wav.getShort(22);
        int chunk = 12;
        while (wav.getInt(chunk) != 0x61746164) { // "data"
            chunk += 8 + wav.getInt(chunk + 4);
        }
        short[] samples = new short[wav.getInt(chunk + 4) / 2 / channels];
        for (int i = 0; i < samples.length; i++) {
            samples[i] = wav.getShort(chunk + 8 + 2 * i * channels);
        }
        ShadowAudioRecord.setSource(new Microphone(0, samples));
    }

    @Override
    public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
        for (int i = 0; i < size; i++, position++) {
            data[offset + i] = samples != null
                    ? samples[(int) (position % samples.length)]
                    : (short) (12000 * Math.sin(2 * Math.PI * frequency * position / 44100));
        }
        try {
            Thread.sleep(size * 1000L / 44100);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        heard.addAndGet(size);
        return size;
    }
}
