package app.signin;

import android.content.Context;
import android.os.Looper;

/**
 * Backs the internal API, but a() never returns a client. The throw null raises
 * NullPointerException.
 */
public final class NoOpClientBuilder extends b3.a_2.a_3 {
    @Override
    public final b3.a_2.f_2 a(Context context, Looper looper, d3.d_2 settings, Object options, b3.f_2.a_2 connectionCallbacks, b3.f_2.b_2 failedListener) {
        android.support.v4.media.session.b_2.a(options);
        int ignored = t3.a_2.M;
        // Building a client through this builder always fails
        throw null;
    }
}
