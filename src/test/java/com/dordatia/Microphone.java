package com.dordatia;

import org.robolectric.shadows.ShadowAudioRecord;

/**
 * Test host's microphone: feeds AudioRecord a sine tone (0 Hz for silence) at the pace a real
 * microphone delivers it.
 */
public final class Microphone implements ShadowAudioRecord.AudioRecordSource {

    private final double frequency;
    private long position;

    private Microphone(double frequency) {
        this.frequency = frequency;
    }

    /** From now on AudioRecord hears this tone. */
    public static void play(double frequency) {
        ShadowAudioRecord.setSource(new Microphone(frequency));
    }

    @Override
    public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
        for (int i = 0; i < size; i++, position++) {
            data[offset + i] = (short) (12000 * Math.sin(2 * Math.PI * frequency * position / 44100));
        }
        try {
            Thread.sleep(size * 1000L / 44100);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return size;
    }
}
