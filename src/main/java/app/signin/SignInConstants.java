package app.signin;

import com.google.android.gms.common.api.Scope;

public abstract class SignInConstants {
    public static final b3.a_2.g_2 CLIENT_KEY = new b3.a_2.g_2();
    public static final b3.a_2.g_2 INTERNAL_CLIENT_KEY = new b3.a_2.g_2();
    public static final b3.a_2.a_3 CLIENT_BUILDER = new SignInClientBuilder();
    public static final b3.a_2.a_3 INTERNAL_CLIENT_BUILDER = new NoOpClientBuilder();
    /**
     * "profile" and "email" are the standard OpenID Connect scope names.
     */
    public static final Scope PROFILE_SCOPE = new Scope("profile");
    public static final Scope EMAIL_SCOPE = new Scope("email");
    /**
     * Each API pairs its builder with its own key instance, so the two APIs stay distinct.
     */
    public static final b3.a_2 API = new b3.a_2("SignIn.API", CLIENT_BUILDER, CLIENT_KEY);
    public static final b3.a_2 INTERNAL_API = new b3.a_2("SignIn.INTERNAL_API", INTERNAL_CLIENT_BUILDER, INTERNAL_CLIENT_KEY);
}
