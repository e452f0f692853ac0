/*
 * Writes 16-bit mono PCM WAV recordings into context.filesDir and reads 8- or 16-bit PCM WAV data
 * into mono samples. WavWriter writes a header with zero sizes first and corrects it on close. The
 * reader therefore treats a data size of 0 as running to the end. The listing, counting and
 * deleting functions all select files by prefix and extension through recordings.
 */
package recording

import android.content.Context
import android.util.Log
import java.io.Closeable
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.io.RandomAccessFile
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * WAV files: the feedback recordings in the app's storage (context.filesDir, shared through the
 * FileProvider) and the raw click sounds.
 */
object RecordingExporter {

    /** The name every feedback recording starts with. */
    const val PREFIX = "dordatia-recording-"
    const val EXTENSION = ".wav"
    private const val TAG = "RecordingExporter"

    /** A 16-bit mono PCM WAV file being written; the sizes in its header are set on [close]. */
    class WavWriter(val file: File, val sampleRate: Int) : Closeable {
        /**
         * The "rw" mode lets close seek back and rewrite the header.
         */
        private val out = RandomAccessFile(file, "rw")
        /**
         * Reused between writes and grown only when a call needs more room.
         */
        private var buffer = ByteArray(0)

        /** Samples written so far. */
        var sampleCount = 0L
            private set

        /**
         * Truncating first removes any older content in an existing file.
         */
        init {
            out.setLength(0)
            out.write(header(sampleRate, 0))
        }

        /**
         * length must not exceed samples.size, or indexing throws.
         */
        fun write(samples: ShortArray, length: Int = samples.size) {
            if (buffer.size < 2 * length) buffer = ByteArray(2 * length)
            for (i in 0 until length) {
                val v = samples[i].toInt()
                // Each sample becomes two little-endian bytes: low byte first, then high.
                buffer[2 * i] = v.toByte()
                buffer[2 * i + 1] = (v shr 8).toByte()
            }
            out.write(buffer, 0, 2 * length)
            sampleCount += length
        }

        override fun close() {
            try {
                // Rewrites the header with the real sizes. For example, 1000 samples give a data
                // size of 2000 and a RIFF size of 2036.
                out.seek(0)
                out.write(header(sampleRate, sampleCount))
            } finally {
                // Runs even if the header write throws, so the file is always closed.
                out.close()
            }
        }
    }

    /** The sample rate and the samples (mono; channels are mixed) of a raw WAV resource; null when it cannot be read. */
    fun readWav(context: Context, resId: Int): Pair<Int, ShortArray>? =
        try {
            // Any exception, including a missing resource, is logged and turned into null.
            context.resources.openRawResource(resId).use { readWav(it) }
        } catch (e: Exception) {
            Log.e(TAG, "Couldn't read WAV resource $resId", e)
            null
        }

    fun readWav(file: File): Pair<Int, ShortArray>? =
        try {
            // Only IOException is caught here.
            file.inputStream().buffered().use { readWav(it) }
        } catch (e: IOException) {
            Log.e(TAG, "Couldn't read WAV file $file", e)
            null
        }

    /** Reads PCM WAV data of 8 or 16 bits; null for anything else. */
    fun readWav(input: InputStream): Pair<Int, ShortArray>? {
        // Reads the whole stream into memory before parsing.
        val bytes = input.readBytes()
        if (bytes.size < 12 || String(bytes, 0, 4, Charsets.US_ASCII) != "RIFF" ||
            String(bytes, 8, 4, Charsets.US_ASCII) != "WAVE"
        ) return null
        var position = 12
        var channels = 0
        var sampleRate = 0
        var bits = 0
        // Walks the chunks: each has a 4-byte id and a 4-byte little-endian size, followed by the
        // body.
        while (position + 8 <= bytes.size) {
            val id = String(bytes, position, 4, Charsets.US_ASCII)
            // Masking reads the size as unsigned.
            val declared = int32(bytes, position + 4).toLong() and 0xffffffffL
            val body = position + 8
            // A recording whose header was never finished (size 0, or past the end) runs to the end.
            val rest = (bytes.size - body).toLong()
            // The size is clamped to the bytes left, so toInt cannot overflow and reads stay in
            // bounds.
            val size = (if (id == "data" && declared == 0L) rest else minOf(declared, rest)).toInt()
            when (id) {
                "fmt " -> {
                    if (size < 16) return null
                    var format = int16(bytes, body)
                    // 0xFFFE is the extensible format; its subformat code sits 24 bytes into the
                    // body.
                    if (format == 0xFFFE && size >= 26) format = int16(bytes, body + 24)
                    if (format != 1) return null
                    channels = int16(bytes, body + 2)
                    sampleRate = int32(bytes, body + 4)
                    bits = int16(bytes, body + 14)
                }
                "data" -> {
                    // A data chunk before any fmt chunk leaves channels at 0 and is rejected.
                    if (channels <= 0 || sampleRate <= 0 || (bits != 8 && bits != 16)) return null
                    val frameSize = channels * bits / 8
                    // A trailing partial frame is dropped.
                    val frames = size / frameSize
                    val samples = ShortArray(frames) { frame ->
                        var sum = 0
                        for (channel in 0 until channels) {
                            val at = body + frame * frameSize + channel * bits / 8
                            // 16-bit samples are signed, while 8-bit samples are unsigned around
                            // 128. For example, the byte 200 becomes (200 - 128) << 8 = 18432.
                            sum += if (bits == 16) int16(bytes, at).toShort().toInt()
                            else ((bytes[at].toInt() and 0xff) - 128) shl 8
                        }
                        (sum / channels).toShort()
                    }
                    return Pair(sampleRate, samples)
                }
            }
            // Odd-sized chunks are followed by one pad byte. For example, a size of 5 moves on 14
            // bytes from position.
            position = body + size + (size and 1)
        }
        // Returns null when there is no data chunk.
        return null
    }

    /** A new, empty recording in the app's storage. */
    @JvmOverloads
    fun createRecording(context: Context, sampleRate: Int, prefix: String = PREFIX): WavWriter {
        // Locale.ROOT keeps the digits ASCII whatever the device locale.
        val stamp = SimpleDateFormat("yyyyMMdd-HHmmss", Locale.ROOT).format(Date())
        var file = File(context.filesDir, prefix + stamp + EXTENSION)
        var n = 2
        // A name already taken gets "-2", then "-3" and so on, before the extension.
        while (file.exists()) file = File(context.filesDir, "$prefix$stamp-${n++}$EXTENSION")
        return WavWriter(file, sampleRate)
    }

    /**
     * A null listing, such as from an unreadable directory, gives an empty list. Names are sorted
     * by their text.
     */
    private fun recordings(context: Context, prefix: String): List<File> =
        context.filesDir.listFiles { file ->
            file.isFile && file.name.startsWith(prefix) && file.name.endsWith(EXTENSION)
        }?.sortedBy { it.name } ?: emptyList()

    fun countRecordings(context: Context, prefix: String) = recordings(context, prefix).size

    /** The recordings, oldest first, for the e-mail's attachments. */
    fun collectRecordings(context: Context, prefix: String) = ArrayList(recordings(context, prefix))

    /**
     * A file that cannot be deleted is logged, and the rest are still deleted.
     */
    fun deleteRecordings(context: Context, prefix: String) {
        for (file in recordings(context, prefix)) {
            if (!file.delete()) Log.w(TAG, "Couldn't delete $file")
        }
    }

    fun cleanUp(context: Context, prefix: String) = deleteRecordings(context, prefix)

    private fun header(sampleRate: Int, samples: Long): ByteArray {
        // The cap keeps 36 + dataSize within 32 unsigned bits; toInt keeps the bit pattern.
        val dataSize = (2 * samples).coerceAtMost(0xffffffffL - 36).toInt()
        val header = ByteArray(44)
        fun text(at: Int, s: String) = s.toByteArray(Charsets.US_ASCII).copyInto(header, at)
        fun put32(at: Int, v: Int) {
            for (i in 0..3) header[at + i] = (v shr (8 * i)).toByte()
        }
        fun put16(at: Int, v: Int) {
            header[at] = v.toByte()
            header[at + 1] = (v shr 8).toByte()
        }
        text(0, "RIFF")
        put32(4, 36 + dataSize)
        text(8, "WAVE")
        text(12, "fmt ")
        // The fmt chunk is 16 bytes: PCM format, one channel, and the sample rate.
        put32(16, 16)
        put16(20, 1)
        put16(22, 1)
        put32(24, sampleRate)
        // Byte rate is two bytes per sample, so 44100 Hz gives 88200.
        put32(28, sampleRate * 2)
        put16(32, 2)
        put16(34, 16)
        text(36, "data")
        put32(40, dataSize)
        return header
    }

    /**
     * Little-endian, unsigned 16-bit value.
     */
    private fun int16(bytes: ByteArray, at: Int) = (bytes[at].toInt() and 0xff) or ((bytes[at + 1].toInt() and 0xff) shl 8)

    private fun int32(bytes: ByteArray, at: Int) = int16(bytes, at) or (int16(bytes, at + 2) shl 16)
}
