package app.signin;

import android.content.Context;
import android.os.Looper;

public final class SignInClientBuilder extends b3.a_2.a_3 {
    @Override
    public final b3.a_2.f_2 a(Context context, Looper looper, d3.d_2 settings, Object options, b3.f_2.a_2 connectionCallbacks, b3.f_2.b_2 failedListener) {
        // The cast throws ClassCastException for options of any other type. The value itself is
        // not passed on.
        SignInOptions signInOptions = (SignInOptions) options;
        return new t3.a_2(context, looper, true, settings, t3.a_2.l0(settings), connectionCallbacks, failedListener);
    }
}
