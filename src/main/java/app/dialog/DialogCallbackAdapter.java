package app.dialog;

import app.audio.Tuning;

/**
 * Passes both strings unchanged to UpgradeDialog.handleCallback.
 */
public final class DialogCallbackAdapter implements Tuning.Callback {

    @Override
    public final void onResult(String str, String str2) {
        UpgradeDialog.handleCallback(str, str2);
    }
}
