// Stand-in for the measurement SDK's interface that AppMeasurementBridge implements: the members
// the bridge overrides.
package r3;

import android.os.Bundle;

import java.util.List;
import java.util.Map;

public interface fb {
    void a(String str, String str2, Bundle bundle);

    void b(String str, String str2, Bundle bundle);

    List c(String str, String str2);

    void d(Bundle bundle);

    int e(String str);

    void f(String str);

    String g();

    String h();

    long i();

    String j();

    String k();

    Map l(String str, String str2, boolean z);

    void m(String str);
}
