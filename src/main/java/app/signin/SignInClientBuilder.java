/*
 * Creates the client for SignInConstants.API: buildClient makes a SignInClientImpl from the client
 * settings and passes the connection and failure callbacks straight through.
 */
package app.signin;

import android.content.Context;
import android.os.Looper;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.internal.ClientSettings;
import com.google.android.gms.signin.internal.SignInClientImpl;

public final class SignInClientBuilder extends Api.AbstractClientBuilder {
    @Override
    public final Api.Client buildClient(Context context, Looper looper, ClientSettings settings, Object options, GoogleApiClient.ConnectionCallbacks connectionCallbacks, GoogleApiClient.OnConnectionFailedListener failedListener) {
        // Options of any other type throw ClassCastException. The cast value is not used
        // afterwards, since the bundle comes only from the settings.
        SignInOptions signInOptions = (SignInOptions) options;
        return new SignInClientImpl(context, looper, true, settings, SignInClientImpl.createBundleFromClientSettings(settings), connectionCallbacks, failedListener);
    }
}
