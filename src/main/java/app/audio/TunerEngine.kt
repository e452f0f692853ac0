package app.audio

import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.cos
import kotlin.math.ln
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Pitch detection on the microphone's blocks. Each block is appended to a history of the last
 * [HISTORY] samples and the history is analysed as a whole:
 *
 * - AUTO: the McLeod pitch method (the normalised square difference function, computed through
 *   an FFT over the newest [window] samples) finds the period and how periodic the sound is (its
 *   clarity). A band-pass on that pitch, run over the history, then gives clean zero crossings:
 *   their regression is the frequency handed on, and the intervals between them in the newest
 *   block are the strobe's half periods.
 * - MANUAL: the band-pass sits on the chosen frequency instead, so the partial of the sound that
 *   lies nearest the chosen note is the one measured; the sound must still be periodic.
 * - PLAYING: the app's own tone is fitted and subtracted before the AUTO analysis, and a pitch
 *   at (or an octave above) the tone is not handed on.
 *
 * The noise cancellation setting raises the level a sound needs and the clarity (periodicity) it
 * needs, and narrows the band-pass.
 */
class TunerEngine @JvmOverloads constructor(
    val sampleRate: Int = 44100,
    @Volatile var noiseCancellation: Boolean = false
) {

    enum class EngineMode { AUTO, MANUAL, PLAYING }

    /** One analysed block: [frequency] 0 for no pitch, [count] half-period durations in seconds. */
    class Result(val frequency: Double, val count: Int, val timeOffsets: DoubleArray, val clarity: Double) {
        val hasPitch get() = frequency > 0.0

        companion object {
            @JvmField
            val NONE = Result(0.0, 0, DoubleArray(0), 0.0)
        }
    }

    private class Setting(val mode: EngineMode, val frequency: Double)

    private class Crossings(val frequency: Double, val halfPeriods: DoubleArray)

    private class Period(val lag: Double, val clarity: Double)

    @Volatile
    private var setting = Setting(EngineMode.AUTO, 0.0)

    val mode get() = setting.mode

    /** The chosen note in MANUAL mode, the tone being played in PLAYING mode. */
    val targetFrequency get() = setting.frequency

    /** The longest period looked for, in samples. */
    private val maxLag = ceil(sampleRate / MIN_FREQUENCY).toInt()

    /** The pitch detection window: a power of two holding at least two of the longest periods. */
    val window = Integer.highestOneBit(2 * maxLag - 1) shl 1

    private val history = DoubleArray(4 * window)
    private var filled = 0
    private val fftRe = DoubleArray(2 * window)
    private val fftIm = DoubleArray(2 * window)
    private val frame = DoubleArray(window)
    private val nsdf = DoubleArray(maxLag + 2)

    /** Safe to call from any thread; takes effect with the next block. */
    fun setMode(mode: EngineMode, frequency: Double) {
        setting = Setting(mode, frequency)
    }

    /** Forgets the history, as after a gap in the input. */
    @Synchronized
    fun reset() {
        history.fill(0.0)
        filled = 0
    }

    @JvmOverloads
    @Synchronized
    fun process(samples: ShortArray, length: Int = samples.size): Result {
        append(samples, length)
        if (filled < window || length <= 0) return Result.NONE
        val current = setting
        val signal = if (current.mode == EngineMode.PLAYING && current.frequency > 0.0) {
            removeTone(history, current.frequency)
        } else {
            history
        }
        val result = analyse(signal, min(length, history.size), current)
        if (!result.hasPitch || result.frequency < MIN_FREQUENCY || result.frequency > MAX_FREQUENCY) {
            return Result.NONE
        }
        if (current.mode == EngineMode.PLAYING && isOwnTone(result.frequency, current.frequency)) return Result.NONE
        return result
    }

    private fun append(samples: ShortArray, length: Int) {
        val n = min(length, history.size)
        if (n <= 0) return
        System.arraycopy(history, n, history, 0, history.size - n)
        val from = length - n
        for (i in 0 until n) {
            history[history.size - n + i] = samples[from + i].toDouble()
        }
        filled = min(history.size, filled + n)
    }

    private fun analyse(signal: DoubleArray, hop: Int, current: Setting): Result {
        val start = signal.size - window
        var mean = 0.0
        for (i in start until signal.size) mean += signal[i]
        mean /= window
        var energy = 0.0
        for (i in 0 until window) {
            val v = signal[start + i] - mean
            frame[i] = v
            energy += v * v
        }
        val rms = sqrt(energy / window)
        val nc = noiseCancellation
        if (rms < (if (nc) GATE_NC else GATE) * FULL_SCALE) return Result.NONE

        val period = findPeriod() ?: return Result.NONE
        val lag = period.lag
        val clarity = period.clarity
        if (clarity < (if (nc) CLARITY_NC else CLARITY)) return Result.NONE

        if (current.mode == EngineMode.PLAYING && isOwnTone(sampleRate / lag, current.frequency)) return Result.NONE
        return if (current.mode == EngineMode.MANUAL && current.frequency > 0.0) {
            val crossings = measure(signal, current.frequency, hop, if (nc) Q_MANUAL_NC else Q_MANUAL)
                ?: return Result.NONE
            Result(crossings.frequency, crossings.halfPeriods.size, crossings.halfPeriods, clarity)
        } else {
            if (lag < sampleRate / MAX_FREQUENCY) return Result.NONE
            val coarse = sampleRate / lag
            val crossings = measure(signal, coarse, hop, if (nc) Q_NC else Q)
            if (crossings != null && abs(crossings.frequency / coarse - 1) < 0.03) {
                Result(crossings.frequency, crossings.halfPeriods.size, crossings.halfPeriods, clarity)
            } else {
                Result(coarse, 0, DoubleArray(0), clarity)
            }
        }
    }

    /**
     * The period in samples by the McLeod pitch method on [frame]:
     * the first key maximum of the normalised square difference function that reaches
     * [PEAK_SHARE] of the highest one, interpolated by a parabola; its height is the clarity.
     */
    private fun findPeriod(): Period? {
        val size = fftRe.size
        System.arraycopy(frame, 0, fftRe, 0, window)
        for (i in window until size) fftRe[i] = 0.0
        fftIm.fill(0.0)
        fft(fftRe, fftIm, false)
        for (i in 0 until size) {
            fftRe[i] = fftRe[i] * fftRe[i] + fftIm[i] * fftIm[i]
            fftIm[i] = 0.0
        }
        fft(fftRe, fftIm, true)
        // fftRe[tau] / size is now the autocorrelation sum of frame[j] * frame[j + tau].
        var m = 0.0
        for (v in frame) m += 2 * v * v
        nsdf[0] = 1.0
        val last = min(maxLag + 1, window - 1)
        for (tau in 1..last) {
            m -= frame[tau - 1] * frame[tau - 1] + frame[window - tau] * frame[window - tau]
            nsdf[tau] = if (m > 1e-9) 2 * fftRe[tau] / size / m else 0.0
        }
        // Key maxima: the highest point of each positive lobe after the first negative stretch.
        val peaks = ArrayList<Int>()
        var tau = 1
        while (tau <= last && nsdf[tau] > 0) tau++
        var best = -1
        while (tau <= last) {
            if (nsdf[tau] > 0) {
                if (best < 0 || nsdf[tau] > nsdf[best]) best = tau
            } else if (best >= 0) {
                peaks.add(best)
                best = -1
            }
            tau++
        }
        // A lobe cut off by the end of the range counts only if it already fell after its peak.
        if (best in 1 until last) peaks.add(best)
        if (peaks.isEmpty()) return null
        val highest = peaks.maxOf { nsdf[it] }
        val chosen = peaks.first { nsdf[it] >= PEAK_SHARE * highest }
        val a = nsdf[chosen - 1]
        val b = nsdf[chosen]
        val c = nsdf[chosen + 1]
        val denominator = a - 2 * b + c
        val delta = if (abs(denominator) > 1e-12) (0.5 * (a - c) / denominator).coerceIn(-0.5, 0.5) else 0.0
        return Period(chosen + delta, b - 0.25 * (a - c) * delta)
    }

    /**
     * Band-passes the newest part of the history around [centre] and reads its zero crossings,
     * with hysteresis so that noise near zero adds none. The start, where the filter is still
     * settling, is left out. Null when fewer than four periods are seen.
     */
    private fun measure(signal: DoubleArray, centre: Double, hop: Int, q: Double): Crossings? {
        val period = sampleRate / centre
        val settle = ceil(SETTLE_TIME_CONSTANTS * q * period / PI).toInt()
        // The newest MIN_PERIODS periods (a window at least) after the filter has settled, within
        // the part of the history that holds input.
        val length = min(filled, settle + max(window, ceil(MIN_PERIODS * period).toInt()))
        val offset = signal.size - length
        val begin = min(settle, length / 2)

        val w0 = 2 * PI * centre / sampleRate
        val alpha = sin(w0) / (2 * q)
        val a0 = 1 + alpha
        val b0 = alpha / a0
        val a1 = -2 * cos(w0) / a0
        val a2 = (1 - alpha) / a0
        val y = DoubleArray(length)
        var x1 = 0.0
        var x2 = 0.0
        var y1 = 0.0
        var y2 = 0.0
        var peak = 0.0
        for (i in 0 until length) {
            val x0 = signal[offset + i]
            val y0 = b0 * (x0 - x2) - a1 * y1 - a2 * y2
            y[i] = y0
            x2 = x1; x1 = x0; y2 = y1; y1 = y0
            if (i >= begin) peak = max(peak, abs(y0))
        }
        if (peak <= 0.0) return null
        val threshold = HYSTERESIS * peak

        val times = ArrayList<Double>()
        val upward = ArrayList<Double>()
        var state = 0
        var up = Double.NaN
        var down = Double.NaN
        for (i in max(1, begin) until length) {
            val a = y[i - 1]
            val b = y[i]
            if (a < 0 && b >= 0) up = i - 1 + a / (a - b)
            if (a >= 0 && b < 0) down = i - 1 + a / (a - b)
            if (b >= threshold && state != 1) {
                if (state == -1 && !up.isNaN()) {
                    times.add(up)
                    upward.add(up)
                }
                state = 1
            } else if (b <= -threshold && state != -1) {
                if (state == 1 && !down.isNaN()) times.add(down)
                state = -1
            }
        }
        if (upward.size < 4) return null

        // Consecutive upward crossings are one period apart, or a whole number of periods where
        // a weak period was skipped; the regression of their times on that count is the period.
        // Its weights taper towards both ends, so that a pattern repeating over a few periods
        // (a louder partial beside the measured one) does not tilt it.
        val gaps = DoubleArray(upward.size - 1) { upward[it + 1] - upward[it] }
        val median = gaps.sortedArray()[gaps.size / 2]
        val counts = IntArray(upward.size)
        for (i in gaps.indices) counts[i + 1] = counts[i] + max(1, (gaps[i] / median).roundToInt())
        val weights = DoubleArray(upward.size) {
            val v = sin(PI * (it + 0.5) / upward.size)
            v * v
        }
        var total = 0.0
        var meanCount = 0.0
        var meanTime = 0.0
        for (i in upward.indices) {
            total += weights[i]
            meanCount += weights[i] * counts[i]
            meanTime += weights[i] * upward[i]
        }
        meanCount /= total
        meanTime /= total
        var sxy = 0.0
        var sxx = 0.0
        for (i in upward.indices) {
            sxy += weights[i] * (counts[i] - meanCount) * (upward[i] - meanTime)
            sxx += weights[i] * (counts[i] - meanCount) * (counts[i] - meanCount)
        }
        val measured = sxy / sxx

        val newest = length - hop
        val halfPeriods = ArrayList<Double>()
        for (i in 1 until times.size) {
            if (times[i] >= newest) halfPeriods.add((times[i] - times[i - 1]) / sampleRate)
        }
        return Crossings(sampleRate / measured, halfPeriods.toDoubleArray())
    }

    /**
     * A copy of the signal without the sine at [frequency]: its amplitude and phase are fitted
     * by least squares over the whole history and subtracted. The tone's own clock is the
     * microphone's, so the fit is exact for a steady tone; while it starts or stops, what is
     * left of it is still near the tone and is dropped by [process].
     */
    private fun removeTone(signal: DoubleArray, frequency: Double): DoubleArray {
        val w = 2 * PI * frequency / sampleRate
        val c = DoubleArray(signal.size) { cos(w * it) }
        val s = DoubleArray(signal.size) { sin(w * it) }
        var scc = 0.0
        var sss = 0.0
        var scs = 0.0
        var sxc = 0.0
        var sxs = 0.0
        for (i in signal.indices) {
            scc += c[i] * c[i]; sss += s[i] * s[i]; scs += c[i] * s[i]
            sxc += signal[i] * c[i]; sxs += signal[i] * s[i]
        }
        val det = scc * sss - scs * scs
        if (abs(det) < 1e-9) return signal
        val p = (sxc * sss - sxs * scs) / det
        val r = (sxs * scc - sxc * scs) / det
        return DoubleArray(signal.size) { signal[it] - p * c[it] - r * s[it] }
    }

    /** Within [OWN_TONE_CENTS] of the tone being played or of its octave. */
    private fun isOwnTone(frequency: Double, tone: Double): Boolean {
        if (tone <= 0.0 || frequency <= 0.0) return false
        val cents = 1200 * ln(frequency / tone) / ln(2.0)
        return abs(cents) < OWN_TONE_CENTS || abs(cents - 1200) < OWN_TONE_CENTS
    }

    companion object {
        /** Below A0 and above C8 by more than a halftone's margin; nothing outside is handed on. */
        const val MIN_FREQUENCY = 25.0
        const val MAX_FREQUENCY = 4500.0

        private const val FULL_SCALE = 32768.0
        /** The least RMS level of a sound, as a share of full scale: -60 dB, and -40 dB with noise cancellation. */
        private const val GATE = 0.001
        private const val GATE_NC = 0.01
        /** The least height of the chosen NSDF peak. */
        private const val CLARITY = 0.6
        private const val CLARITY_NC = 0.85
        /** The first key maximum that reaches this share of the highest is the period. */
        private const val PEAK_SHARE = 0.9
        /** The band-pass's quality: wide around a detected pitch, narrow on a chosen note. */
        private const val Q = 2.0
        private const val Q_NC = 3.0
        private const val Q_MANUAL = 4.0
        private const val Q_MANUAL_NC = 6.0
        /** exp(-7) of the start transient is left when the measured stretch begins. */
        private const val SETTLE_TIME_CONSTANTS = 7.0
        private const val MIN_PERIODS = 16.0
        private const val HYSTERESIS = 0.1
        private const val OWN_TONE_CENTS = 50.0

        /** In-place radix-2 FFT; the inverse is left unscaled. The size must be a power of two. */
        @JvmStatic
        fun fft(re: DoubleArray, im: DoubleArray, inverse: Boolean) {
            val n = re.size
            var j = 0
            for (i in 1 until n) {
                var bit = n shr 1
                while (j and bit != 0) {
                    j = j xor bit
                    bit = bit shr 1
                }
                j = j or bit
                if (i < j) {
                    var t = re[i]; re[i] = re[j]; re[j] = t
                    t = im[i]; im[i] = im[j]; im[j] = t
                }
            }
            var len = 2
            while (len <= n) {
                val angle = (if (inverse) 2 else -2) * PI / len
                val wr = cos(angle)
                val wi = sin(angle)
                var i = 0
                while (i < n) {
                    var cr = 1.0
                    var ci = 0.0
                    for (k in 0 until len / 2) {
                        val a = i + k
                        val b = a + len / 2
                        val tr = re[b] * cr - im[b] * ci
                        val ti = re[b] * ci + im[b] * cr
                        re[b] = re[a] - tr; im[b] = im[a] - ti
                        re[a] += tr; im[a] += ti
                        val next = cr * wr - ci * wi
                        ci = cr * wi + ci * wr
                        cr = next
                    }
                    i += len
                }
                len = len shl 1
            }
        }
    }
}
