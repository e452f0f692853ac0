/*
 * Forwards every dismissal to UpgradeDialog.handleDismiss, passing the dismissed dialog along
 * unchanged.
 */
package app.dialog;

import android.content.DialogInterface;

public final class DialogDismissListener implements DialogInterface.OnDismissListener{

    @Override
    public final void onDismiss(DialogInterface dialogInterface) {
        UpgradeDialog.handleDismiss(dialogInterface);
    }
}
