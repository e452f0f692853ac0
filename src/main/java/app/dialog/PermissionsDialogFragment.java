package app.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import com.dordatia.strobe.R;

import h1.e_2;
import h1.x_2;

import app.html.AboutUtil;

/**
 * Explains why microphone access is needed. The user either asks for it or closes the app.
 */
public final class PermissionsDialogFragment extends e_2 {

    public static final Companion companion = new Companion();

    public static final class Companion {

        public Companion() {
        }

        public final void show(x_2 manager) {
            PermissionsDialogFragment fragment = new PermissionsDialogFragment();
            AboutUtil.INSTANCE.replaceDialog(manager, fragment, "PermissionsDialogFragment");
        }
    }

    public PermissionsDialogFragment() {
    }

    @Override
    public Dialog O1(Bundle bundle) {
        View inflate = D().inflate(R.layout.dialog_permission, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(r1());
        builder.m(R.string.permission_title).o(inflate).k(R.string.dialog_understand, new PermissionUnderstoodClickListener(this)).h(R.string.dialog_close_app, new PermissionCloseClickListener(this));
        T1(true);
        AlertDialog create = builder.a();
        return create;
    }

    @Override
    public void onCancel(DialogInterface dialogInterface) {
        // Cancelling acts like the close button, so the dialog cannot be passed over.
        q1().finish();
    }

    public static void onUnderstoodClick(PermissionsDialogFragment fragment, DialogInterface dialogInterface, int i) {
        requestRecordPermission(fragment, dialogInterface, i);
    }

    public static void onCloseAppClick(PermissionsDialogFragment fragment, DialogInterface dialogInterface, int i) {
        finishActivity(fragment, dialogInterface, i);
    }

    public static final void requestRecordPermission(PermissionsDialogFragment fragment, DialogInterface dialogInterface, int i) {
        // Request code 1 must match the code checked where the permission result is handled.
        e0.b_2.q(fragment.q1(), new String[]{"android.permission.RECORD_AUDIO"}, 1);
    }

    public static final void finishActivity(PermissionsDialogFragment fragment, DialogInterface dialogInterface, int i) {
        fragment.q1().finish();
    }
}
