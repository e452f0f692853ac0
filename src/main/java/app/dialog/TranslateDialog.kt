/*
 * Builds an alert whose Translate button opens an e-mail draft naming the user's language. Its
 * negative and neutral buttons are chosen by two booleans that show() packs into the fragment's
 * arguments bundle, so a recreated fragment gets the same buttons.
 */
package app.dialog

import android.app.Dialog
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import androidx.preference.PreferenceManager
import app.html.AboutUtil
import com.dordatia.BaseActivity
import com.dordatia.MainActivity
import com.dordatia.strobe.R

/**
 * Asks for help with translating the app into the user's language. From a startup prompt it
 * offers Never; for users without pro it can offer the upgrade instead of Later.
 */
class TranslateDialog : DialogFragment() {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // requireArguments throws when the fragment was made without arguments, so instances are
        // meant to come from show().
        val arguments = requireArguments()
        val builder = AlertDialog.Builder(requireContext())
            .setTitle(R.string.translate_title)
            .setMessage(R.string.translate_message)
            .setPositiveButton(R.string.translate) { _, _ -> sendTranslationOffer() }
        if (arguments.getBoolean("showUpgrade")) {
            // The cast requires the hosting activity to be a BaseActivity.
            builder.setNegativeButton(R.string.upgrade) { _, _ -> (requireActivity() as BaseActivity).startUpgrade() }
        } else {
            builder.setNegativeButton(R.string.dialog_later, null)
        }
        if (arguments.getBoolean("showNever")) {
            // Only this button turns the prompt off, by storing false under
            // PREF_ASK_FOR_TRANSLATING; Later and Upgrade leave the setting alone.
            builder.setNeutralButton(R.string.dialog_never) { _, _ ->
                PreferenceManager.getDefaultSharedPreferences(requireContext()).edit()
                    .putBoolean(MainActivity.PREF_ASK_FOR_TRANSLATING, false).apply()
            }
        }
        return builder.create()
    }

    /** Opens an e-mail to the developers naming the user's language. */
    private fun sendTranslationOffer() {
        // displayLanguage names the language in the device's default locale, for example German
        // for a de locale on an English device.
        val language = AboutUtil.INSTANCE.getLocale(requireContext()).displayLanguage
        startActivity(Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:feedback@tuner.example"))
            .putExtra(Intent.EXTRA_SUBJECT, getString(R.string.translate_subject, language)))
    }

    companion object {
        /**
         * JvmOverloads gives Java callers a show(manager, showNever) overload in which showUpgrade
         * is false.
         */
        @JvmOverloads
        fun show(manager: FragmentManager, showNever: Boolean, showUpgrade: Boolean = false) {
            val dialog = TranslateDialog()
            dialog.arguments = Bundle().apply {
                putBoolean("showNever", showNever)
                putBoolean("showUpgrade", showUpgrade)
            }
            AboutUtil.INSTANCE.replaceDialog(manager, dialog, "TranslateDialog")
        }
    }
}
