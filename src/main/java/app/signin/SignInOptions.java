/*
 * Holds the options object handed to the sign-in Api. Each field is fixed to null or false
 * whatever the constructor receives, so every instance, DEFAULT_OPTIONS included, carries the same
 * values.
 */
package app.signin;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.internal.Objects;

public final class SignInOptions implements Api.ApiOptions {
    public static final SignInOptions DEFAULT_OPTIONS = new SignInOptions(false, false, null, false, null, null, false, null, null, null);
    public final String accountName = null;
    public final boolean forceCodeForRefresh = false;
    public final boolean hasExtraScopes = false;
    public final String hostedDomain = null;
    public final Long issuedAt = null;
    public final Long expiresAt = null;
    public final boolean requestIdToken = false;
    public final boolean requestProfile = false;
    public final String serverClientId = null;

    /**
     * The parameters are not stored, so the initializers above decide every field.
     */
    public SignInOptions(boolean forceCodeForRefresh, boolean hasExtraScopes, String accountName, boolean requestIdToken, String hostedDomain, String serverClientId, boolean requestProfile, Long issuedAt, Long expiresAt, SignInOptionsBuilder builder) {
    }

    @Override
    public final boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof SignInOptions)) {
            return false;
        }
        // Each comparison is of null with null, so any two SignInOptions are equal.
        return Objects.equal(null, null)
                && Objects.equal(null, null)
                && Objects.equal(null, null)
                && Objects.equal(null, null)
                && Objects.equal(null, null);
    }

    @Override
    public final int hashCode() {
        // Built from constant values, so every instance shares one hash, which agrees with equals.
        return Objects.hashCode(new Object[]{false, false, null, false, false, null, null, null, null});
    }
}
