package com.dordatia;

import android.media.AudioTrack;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioTrack;

import java.util.Arrays;

/**
 * Test host's speaker: takes the 16-bit samples AudioOutput writes (Robolectric's own shadow
 * takes bytes only) at the pace a real track plays them, and keeps them for reading back.
 */
@Implements(AudioTrack.class)
public class Speaker extends ShadowAudioTrack {

    private static short[] played = new short[0];
    private static int count;

    @Implementation
    protected int native_write_short(short[] data, int offset, int size, int format, boolean blocking) {
        synchronized (Speaker.class) {
            if (count + size > played.length) {
                played = Arrays.copyOf(played, Math.max(2 * played.length, count + size));
            }
            System.arraycopy(data, offset, played, count, size);
            count += size;
        }
        try {
            Thread.sleep(size * 1000L / 44100);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return size;
    }

    /** How many samples were played since the last take. */
    public static synchronized int count() {
        return count;
    }

    /** The samples played since the last call, and forgets them. */
    public static synchronized short[] take() {
        short[] samples = Arrays.copyOf(played, count);
        count = 0;
        return samples;
    }
}
