/*
 * Builds a one-button alert with the pro title and the news text from AboutUtil, and shows it
 * through AboutUtil under a fixed tag.
 */
package app.dialog

import android.app.Dialog
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import app.html.AboutUtil
import com.dordatia.strobe.R

/** Thanks pro users after an update and tells them what is new. */
class ProDialog : DialogFragment() {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog =
        AlertDialog.Builder(requireContext())
            .setTitle(R.string.pro_title)
            .setMessage(AboutUtil.INSTANCE.getNewsHtml(requireActivity(), ""))
            .setPositiveButton(android.R.string.ok, null)
            .create()

    companion object {
        fun show(manager: FragmentManager) {
            // Each call makes a new instance, and the tag "ProDialog" is the same every time.
            AboutUtil.INSTANCE.replaceDialog(manager, ProDialog(), "ProDialog")
        }
    }
}
