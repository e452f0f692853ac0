/*
 * Positive-button listener for the permission dialog: it keeps its fragment and routes clicks to
 * PermissionsDialogFragment.onUnderstoodClick, which requests the record-audio permission.
 */
package app.dialog;

import android.content.DialogInterface;

public final class PermissionUnderstoodClickListener implements DialogInterface.OnClickListener {

    public final PermissionsDialogFragment fragment;

    public PermissionUnderstoodClickListener(PermissionsDialogFragment dialogFragment) {
        this.fragment = dialogFragment;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        PermissionsDialogFragment.onUnderstoodClick(fragment, dialogInterface, i);
    }
}
