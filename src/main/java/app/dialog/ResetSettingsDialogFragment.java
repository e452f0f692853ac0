/*
 * Confirms resetting settings to their defaults. The reset button calls resetToDefaults on the
 * host when it is a SettingsActivity and then dismisses the fragment. Keep, or cancelling, closes
 * the dialog with nothing changed. Callers reach it through the static show or Companion.show,
 * which hand a fresh instance to AboutUtil.replaceDialog under the tag
 * ResetSettingsDialogFragment.
 */
package app.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;

import com.dordatia.SettingsActivity;
import com.dordatia.strobe.R;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import app.html.AboutUtil;

public final class ResetSettingsDialogFragment extends DialogFragment {

    public static final Companion Companion = new Companion();

    public ResetSettingsDialogFragment() {
    }

    public static final class Companion {

        public Companion() {
        }

        public final void show(FragmentManager manager) {
            ResetSettingsDialogFragment fragment = new ResetSettingsDialogFragment();
            AboutUtil.INSTANCE.replaceDialog(manager, fragment, "ResetSettingsDialogFragment");
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle bundle) {
        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());
        // Only the reset button has a listener; keep uses null, so it just closes the dialog.
        builder.setTitle(R.string.settings_default).setMessage(R.string.settings_default_explanation).setCancelable(true).setPositiveButton(R.string.settings_reset, new ResetClickListener(this)).setNegativeButton(R.string.settings_keep, null);
        return builder.create();
    }

    /**
     * Static entry point the listener calls, passing straight through to resetSettings.
     */
    public static void onResetClick(ResetSettingsDialogFragment fragment, DialogInterface dialogInterface, int i) {
        resetSettings(fragment, dialogInterface, i);
    }

    public static final void resetSettings(ResetSettingsDialogFragment fragment, DialogInterface dialogInterface, int i) {
        FragmentActivity requireActivity = fragment.requireActivity();
        // Settings are reset only when the host is a SettingsActivity. From any other host nothing
        // is reset, but dismiss() is still called.
        if (requireActivity instanceof SettingsActivity) {
            SettingsActivity settingsActivity = (SettingsActivity) requireActivity;
            settingsActivity.resetToDefaults();
        }
        // DialogFragment.dismiss also removes the fragment from its manager, not just the window.
        fragment.dismiss();
    }

    /**
     * The form Kotlin callers use; Kotlin sees the nested Companion class, not the field.
     */
    public static void show(FragmentManager manager) {
        Companion.show(manager);
    }
}
