package app.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;

import com.dordatia.SettingsActivity;
import com.dordatia.strobe.R;

import h1.e_2;
import h1.k_2;
import h1.x_2;

import app.html.AboutUtil;

/**
 * Confirms before resetting the settings. Keep has no listener and changes nothing.
 */
public final class ResetSettingsDialogFragment extends e_2 {

    public static final Companion companion = new Companion();

    public ResetSettingsDialogFragment() {
    }

    public static final class Companion {

        public Companion() {
        }

        public final void show(x_2 manager) {
            ResetSettingsDialogFragment fragment = new ResetSettingsDialogFragment();
            AboutUtil.INSTANCE.replaceDialog(manager, fragment, "ResetSettingsDialogFragment");
        }
    }

    @Override
    public Dialog O1(Bundle bundle) {
        AlertDialog.Builder builder = new AlertDialog.Builder(r1());
        builder.m(R.string.settings_default).g(R.string.settings_default_explanation).d(true).k(R.string.settings_reset, new ResetClickListener(this)).h(R.string.settings_keep, null);
        AlertDialog create = builder.a();
        return create;
    }

    public static void onResetClick(ResetSettingsDialogFragment fragment, DialogInterface dialogInterface, int i) {
        resetSettings(fragment, dialogInterface, i);
    }

    public static final void resetSettings(ResetSettingsDialogFragment fragment, DialogInterface dialogInterface, int i) {
        k_2 requireActivity = fragment.q1();
        // Settings are reset only when the host is a SettingsActivity. From any other host nothing
        // is reset, but K1() is still called.
        if (requireActivity instanceof SettingsActivity) {
            SettingsActivity settingsActivity = (SettingsActivity) requireActivity;
            settingsActivity.resetToDefaults();
        }
        fragment.K1();
    }
}
