/*
 * Explains the microphone permission and lets the user grant it or leave. The understood button
 * asks the system for RECORD_AUDIO, while the close button and cancelling the dialog both finish
 * the host activity. Companion.show is the way in and passes a fresh instance to
 * AboutUtil.replaceDialog. The two listener classes hold the fragment and call the static click
 * methods here, which pass straight through to the action methods.
 */
package app.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import com.dordatia.strobe.R;

import androidx.fragment.app.DialogFragment;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.FragmentManager;

import app.html.AboutUtil;

public final class PermissionsDialogFragment extends DialogFragment {

    public static final Companion Companion = new Companion();

    public static final class Companion {

        public Companion() {
        }

        public final void show(FragmentManager manager) {
            PermissionsDialogFragment fragment = new PermissionsDialogFragment();
            AboutUtil.INSTANCE.replaceDialog(manager, fragment, "PermissionsDialogFragment");
        }
    }

    public PermissionsDialogFragment() {
    }

    @Override
    public Dialog onCreateDialog(Bundle bundle) {
        View view = getLayoutInflater().inflate(R.layout.dialog_permission, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());
        builder.setTitle(R.string.permission_title).setView(view).setPositiveButton(R.string.dialog_understand, new PermissionUnderstoodClickListener(this)).setNegativeButton(R.string.dialog_close_app, new PermissionCloseClickListener(this));
        setCancelable(true);
        return builder.create();
    }

    @Override
    public void onCancel(DialogInterface dialogInterface) {
        // Back press or a touch outside also ends the activity, so the dialog can only be left by
        // requesting the permission or closing.
        requireActivity().finish();
    }

    public static void onUnderstoodClick(PermissionsDialogFragment fragment, DialogInterface dialogInterface, int i) {
        requestRecordPermission(fragment, dialogInterface, i);
    }

    public static void onCloseAppClick(PermissionsDialogFragment fragment, DialogInterface dialogInterface, int i) {
        finishActivity(fragment, dialogInterface, i);
    }

    public static final void requestRecordPermission(PermissionsDialogFragment fragment, DialogInterface dialogInterface, int i) {
        // Request code 1 tags the result that the system delivers to the host activity's
        // permission callback.
        ActivityCompat.requestPermissions(fragment.requireActivity(), new String[]{"android.permission.RECORD_AUDIO"}, 1);
    }

    public static final void finishActivity(PermissionsDialogFragment fragment, DialogInterface dialogInterface, int i) {
        fragment.requireActivity().finish();
    }
}
