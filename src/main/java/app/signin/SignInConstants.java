/*
 * Defines the public and internal sign-in Api entries with their own client keys and builders,
 * plus the profile and email scopes. Only API can build clients, since the internal builder's
 * buildClient throws.
 */
package app.signin;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.Scope;

public abstract class SignInConstants {
    public static final Api.ClientKey CLIENT_KEY = new Api.ClientKey();
    public static final Api.ClientKey INTERNAL_CLIENT_KEY = new Api.ClientKey();
    /**
     * Static fields initialize in order, so both builders must come before the Api fields that
     * take them.
     */
    public static final Api.AbstractClientBuilder CLIENT_BUILDER = new SignInClientBuilder();
    public static final Api.AbstractClientBuilder INTERNAL_CLIENT_BUILDER = new NoOpClientBuilder();
    public static final Scope PROFILE_SCOPE = new Scope("profile");
    public static final Scope EMAIL_SCOPE = new Scope("email");
    public static final Api API = new Api("SignIn.API", CLIENT_BUILDER, CLIENT_KEY);
    public static final Api INTERNAL_API = new Api("SignIn.INTERNAL_API", INTERNAL_CLIENT_BUILDER, INTERNAL_CLIENT_KEY);
}
