package app.audio2;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.util.Log;

import kotlin.jvm.internal.Intrinsics;

/**
 * Shared singleton. At most one playback thread is held in the static field at a time.
 */
public final class AudioOutput {
    public static final AudioOutput INSTANCE = new AudioOutput();
    public static PlaybackThread thread;

    public static final class PlaybackThread extends Thread {
        public final AudioTrack track;
        public DataProvider provider;
        public volatile boolean stopRequested;

        public short[] buffer;
        public long framesWritten;

        public PlaybackThread(DataProvider dataProvider) {
            this.provider = dataProvider;

            final int sampleRate = 44100;
            final int minBufferSize = AudioTrack.getMinBufferSize(sampleRate,
                    AudioFormat.CHANNEL_OUT_MONO,
                    AudioFormat.ENCODING_PCM_16BIT);
            // Uses the larger of 4410 samples (a tenth of a second at 44100 Hz) and the platform
            // minimum. One number sizes both the track buffer and the sample array.
            int minReadSize = 4410;
            if (minBufferSize >= minReadSize) {
                minReadSize = minBufferSize;
            }

            this.track = new AudioTrack(AudioManager.STREAM_MUSIC,
                    sampleRate,
                    AudioFormat.CHANNEL_OUT_MONO,
                    AudioFormat.ENCODING_PCM_16BIT,
                    minReadSize,
                    AudioTrack.MODE_STREAM);

            this.buffer = new short[minReadSize];
        }

        /**
         * The provider gets the running sample count as its stream position. The count advances by
         * a full buffer only when the provider asks to keep playing.
         */
        public final boolean writeNextChunk() {
            boolean fillBuffer = this.provider.fillBuffer(this.buffer,
                    this.framesWritten,
                    44100);
            if (fillBuffer) {
                this.framesWritten += this.buffer.length;
            }
            return fillBuffer;
        }

        public final DataProvider getProvider() {
            return this.provider;
        }

        public final boolean isPlaying() {
            return this.track.getPlayState() == AudioTrack.PLAYSTATE_PLAYING;
        }

        public final void stopProvider() {
            this.provider.stop();
        }

        public final void setStopRequested(boolean stopRequested) {
            this.stopRequested = stopRequested;
        }

        @Override
        public void run() {
            try {
                // Runs until stop is requested or the track is no longer in the initialized state.
                while (!this.stopRequested && this.track.getState() == AudioTrack.STATE_INITIALIZED) {
                    if (this.writeNextChunk()) {
                        int i = 0;
                        // A streaming write may take fewer samples than offered. The rest is
                        // written again, with a 1 ms pause between partial writes.
                        while (i != this.buffer.length) {
                            i += this.track.write(this.buffer,
                                    i,
                                    this.buffer.length - i);
                            if (i != this.buffer.length) {
                                Thread.sleep(1);
                            }
                            // Playback starts only after data has been queued. This also restarts
                            // a track that was stopped while the provider was idle.
                            if (this.track.getPlayState() != AudioTrack.PLAYSTATE_PLAYING) {
                                this.track.play();
                            }
                        }
                    } else {
                        // When the provider declines, the track is stopped and the provider is
                        // polled every 50 ms. Playback resumes once it returns true again.
                        if (this.track.getPlayState() != AudioTrack.PLAYSTATE_STOPPED) {
                            this.track.stop();
                        }
                        Thread.sleep(50);
                    }
                }
                // The track is released only when the loop ends normally. A thrown error ends the
                // thread after logging.
                this.track.release();
                return;
            } catch (Throwable e) {
                Log.e("AudioOutput",
                        "Error writing audio data",
                        e);
            }
        }
    }

    public interface DataProvider {
        /**
         * Fill in the data array with a chunk of samples.
         *
         * @param data      Buffer to be filled with samples
         * @param offset    index (in frames) relative to the beginning of the audio stream.
         * @param framerate The frame rate (in Hz) of the output stream.
         * @return true to keep playing, false to stop the output track.
         */
        boolean fillBuffer(short[] data, long offset, int framerate);

        /*
            Asks the provider to stop producing samples
         */
        void stop();
    }

    /**
     * This does not stop the thread; it only tells the provider to wind down. The thread then
     * idles once the provider returns false.
     */
    public final void pause() {
        PlaybackThread playbackThread = thread;
        if (playbackThread != null) {
            playbackThread.stopProvider();
        }
    }

    public final boolean isPlaying() {
        PlaybackThread playbackThread = thread;
        return playbackThread != null && playbackThread.isPlaying();
    }

    public final void start(DataProvider dataProvider) {
        /*
            if provider changed stop playing
        */
        if (thread != null) {
            // If the running provider and the new one are not equal, the old thread is stopped and
            // joined. A fresh thread is then built below.
            PlaybackThread playbackThread = thread;
            if (!Intrinsics.areEqual(playbackThread != null ? playbackThread.getProvider() : null,
                        dataProvider)) {
                stop();
            }
        }

        /* initialize; a thread that has ended (its track failed) is replaced too */
        if (thread == null || thread.getState() == Thread.State.TERMINATED) {
            thread = new PlaybackThread(dataProvider);
        }

        PlaybackThread playbackThread1 = thread;
        // A thread that is already running is left alone; only one that is not yet alive is
        // started.
        if (playbackThread1 != null && !playbackThread1.isAlive()) {
            PlaybackThread playbackThread2 = thread;
            if (playbackThread2 != null) {
                playbackThread2.start();
            }
        }
    }

    public final void stop() {
        PlaybackThread playbackThread = thread;
        if (playbackThread == null) {
            return;
        }

        // The field is cleared before joining, so a later start() builds a new thread. join blocks
        // the caller until the run loop exits.
        thread = null;
        playbackThread.setStopRequested(true);
        try {
            playbackThread.join();
        } catch (InterruptedException e) {
            Log.e("AudioOutput", "Couldn't join the audio thread", e);
        }
    }
}
