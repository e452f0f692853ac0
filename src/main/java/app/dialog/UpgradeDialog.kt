package app.dialog

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.widget.TableLayout
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import androidx.preference.PreferenceManager
import app.audio.Tuning
import app.html.AboutUtil
import com.dordatia.BaseActivity
import com.dordatia.MainActivity
import com.dordatia.strobe.R

/**
 * Shown on the first start of the free version: lets the user pick the instrument and offers the
 * upgrade.
 */
class UpgradeDialog : DialogFragment() {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        shown = this
        val instruments = TableLayout(requireContext())
        Tuning.addInstruments(requireActivity(), instruments, DialogCallbackAdapter())
        return AlertDialog.Builder(requireContext())
            .setTitle(R.string.upgrade_title)
            .setMessage(R.string.upgrade_message)
            .setView(instruments)
            .setPositiveButton(R.string.upgrade) { _, _ -> (requireActivity() as BaseActivity).startUpgrade() }
            .setNegativeButton(R.string.dialog_later, null)
            .create()
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        handleDismiss(dialog)
    }

    companion object {
        /** The dialog on screen, which the instrument buttons act on. */
        private var shown: UpgradeDialog? = null

        fun show(manager: FragmentManager) {
            AboutUtil.INSTANCE.replaceDialog(manager, UpgradeDialog(), "UpgradeDialog")
        }

        /** Stores the chosen instrument, shows it on the main screen and closes the dialog. */
        @JvmStatic
        fun handleCallback(instrument: String, tuning: String) {
            val dialog = shown ?: return
            val activity = dialog.requireActivity()
            PreferenceManager.getDefaultSharedPreferences(activity).edit()
                .putString("pref_current_instrument", instrument)
                .putString("pref_current_tuning", tuning)
                .apply()
            (activity as? MainActivity)?.refreshTuning()
            dialog.dismiss()
        }

        @JvmStatic
        fun handleDismiss(dialog: DialogInterface) {
            shown = null
        }
    }
}
