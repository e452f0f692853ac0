/*
 * Positive-button listener for the reset dialog; it keeps its fragment and routes clicks to
 * ResetSettingsDialogFragment.onResetClick, which resets a SettingsActivity host to defaults.
 */
package app.dialog;

import android.content.DialogInterface;

public final class ResetClickListener implements DialogInterface.OnClickListener {

    public final ResetSettingsDialogFragment fragment;

    public ResetClickListener(ResetSettingsDialogFragment resetSettingsDialogFragment){
        this.fragment = resetSettingsDialogFragment;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        ResetSettingsDialogFragment.onResetClick(fragment, dialogInterface, i);
    }
}
