/*
 * Hands each Tuning.Callback result, instrument then tuning, directly to
 * UpgradeDialog.handleCallback.
 */
package app.dialog;

import app.audio.Tuning;

public final class DialogCallbackAdapter implements Tuning.Callback {

    @Override
    public final void onResult(String instrument, String tuning) {
        UpgradeDialog.handleCallback(instrument, tuning);
    }
}
