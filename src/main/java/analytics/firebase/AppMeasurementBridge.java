/*
 * Adapts a p3_2 delegate to the fb interface by pure forwarding. Each interface method passes its
 * arguments unchanged to one delegate method and returns that method's result as is, with no
 * state, checks or conversion of its own. The interface letters do not line up with the delegate's
 * method names, so read the pairing method by method when changing either side.
 */
package analytics.firebase;

import android.os.Bundle;

import com.google.android.gms.internal.measurement.p3_2;

import java.util.List;
import java.util.Map;

import r3.fb;

public final class AppMeasurementBridge implements fb {

    /**
     * Set once by the constructor with no null check, so every forwarded call needs a non-null
     * delegate.
     */
    public final p3_2 measurement;

    public AppMeasurementBridge(p3_2 delegate) {
        this.measurement = delegate;
    }

    @Override
    public final void a(String str, String str2, Bundle bundle) {
        measurement.r(str, str2, bundle);
    }

    @Override
    public final void b(String str, String str2, Bundle bundle) {
        measurement.t(str, str2, bundle);
    }

    @Override
    public final List c(String str, String str2) {
        return measurement.u(str, str2);
    }

    @Override
    public final void d(Bundle bundle) {
        measurement.s(bundle);
    }

    @Override
    public final int e(String str) {
        return measurement.e(str);
    }

    @Override
    public final void f(String str) {
        measurement.x(str);
    }

    @Override
    public final String g() {
        return measurement.b();
    }

    @Override
    public final String h() {
        return measurement.a();
    }

    @Override
    public final long i() {
        return measurement.B();
    }

    @Override
    public final String j() {
        return measurement.A();
    }

    @Override
    public final String k() {
        return measurement.z();
    }

    @Override
    public final Map l(String str, String str2, boolean z) {
        return measurement.c(str, str2, z);
    }

    @Override
    public final void m(String str) {
        measurement.w(str);
    }
}
