package app.audio

import app.audio2.AudioOutput

/** Fills AudioOutput's buffer with a sine of the set frequency. */
object ToneGenerator : AudioOutput.DataProvider {

    fun setFrequency(frequency: Double) {
    }

    override fun fillBuffer(data: ShortArray, offset: Long, framerate: Int): Boolean = false

    override fun stop() {
    }
}
