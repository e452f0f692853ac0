/*
 * Sends files as attachments to a mail app chosen by the user, granting read access through
 * content URIs.
 */
package html

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.core.content.FileProvider
import java.io.File

/** Hands an e-mail with attachments to the user's mail app. */
object EmailUtil {

    /** The files are shared through the app's FileProvider. */
    fun sendEmail(activity: Activity, to: String, subject: String, body: String, attachments: ArrayList<File>) {
        // The authority must match the app's FileProvider declaration. getUriForFile throws
        // IllegalArgumentException for a file outside its configured paths.
        val uris = ArrayList<Uri>(attachments.map {
            FileProvider.getUriForFile(activity, activity.packageName + ".fileprovider", it)
        })
        // The message/rfc822 type targets mail apps. The grant flag lets the receiving app read
        // the attachment URIs.
        val intent = Intent(Intent.ACTION_SEND_MULTIPLE)
            .setType("message/rfc822")
            .putExtra(Intent.EXTRA_EMAIL, arrayOf(to))
            .putExtra(Intent.EXTRA_SUBJECT, subject)
            .putExtra(Intent.EXTRA_TEXT, body)
            .putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris)
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        // The chooser is titled with the subject.
        activity.startActivity(Intent.createChooser(intent, subject))
    }
}
