package app.audio

import app.audio2.AudioOutput
import kotlin.math.PI
import kotlin.math.min
import kotlin.math.sin

/**
 * Fills AudioOutput's buffer with a sine of the set frequency. [stop] (AudioOutput.pause) makes
 * [fillBuffer] answer false, so the track stops while the playback thread keeps polling;
 * [setFrequency] arms it again. The phase runs on across buffers and frequency changes, and each
 * start fades in over a few milliseconds, so the tone starts and changes without a click.
 */
object ToneGenerator : AudioOutput.DataProvider {

    /** About -6 dB of full scale. */
    private const val AMPLITUDE = 16000.0
    private const val FADE_SECONDS = 0.01

    @Volatile
    private var frequency = 0.0

    @Volatile
    private var stopped = true

    /** Set by [setFrequency], taken by the playback thread to start a fade-in. */
    @Volatile
    private var restart = false

    // Touched by the playback thread only.
    private var phase = 0.0
    private var fadePosition = 0

    /** The tone to play next; also re-arms a generator that was stopped. */
    @JvmStatic
    fun setFrequency(frequency: Double) {
        this.frequency = frequency
        if (stopped) restart = true
        stopped = false
    }

    fun getFrequency() = frequency

    fun isStopped() = stopped

    override fun fillBuffer(data: ShortArray, offset: Long, framerate: Int): Boolean {
        val f = frequency
        if (stopped || f <= 0.0 || framerate <= 0) return false
        if (restart) {
            restart = false
            phase = 0.0
            fadePosition = 0
        }
        val step = 2 * PI * f / framerate
        val fadeLength = (FADE_SECONDS * framerate).toInt()
        for (i in data.indices) {
            val gain = if (fadePosition < fadeLength) (fadePosition++).toDouble() / fadeLength else 1.0
            data[i] = (AMPLITUDE * gain * sin(phase)).toInt().toShort()
            phase += step
            if (phase >= 2 * PI) phase -= 2 * PI
        }
        fadePosition = min(fadePosition, fadeLength)
        return true
    }

    override fun stop() {
        stopped = true
    }
}
