/*
 * Negative-button listener for the permission dialog: it keeps its fragment and routes clicks to
 * PermissionsDialogFragment.onCloseAppClick, which finishes the host activity.
 */
package app.dialog;

import android.content.DialogInterface;

public final class PermissionCloseClickListener implements DialogInterface.OnClickListener {

    public final PermissionsDialogFragment fragment;

    public PermissionCloseClickListener(PermissionsDialogFragment permissionsDialogFragment) {
        this.fragment = permissionsDialogFragment;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        PermissionsDialogFragment.onCloseAppClick(fragment, dialogInterface, i);
    }
}
