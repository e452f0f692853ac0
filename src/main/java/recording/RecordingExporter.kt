package recording

import android.content.Context
import java.io.File

/** WAV files: the feedback recordings in the app's storage and the raw click sounds. */
object RecordingExporter {

    fun readWav(context: Context, resId: Int): Pair<Int, ShortArray>? = null

    fun countRecordings(context: Context, prefix: String) = 0

    fun collectRecordings(context: Context, prefix: String) = ArrayList<File>()

    fun deleteRecordings(context: Context, prefix: String) {
    }

    fun cleanUp(context: Context, prefix: String) = deleteRecordings(context, prefix)
}
