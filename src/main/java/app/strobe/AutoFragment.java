/*
 * A TunerFragment of type STROBE whose view is the automatic tuning layout, with a circular or
 * rectangular variant picked from the display's shape.
 */
package app.strobe;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dordatia.strobe.R;

import app.html.AppSettings;
import kotlin.jvm.internal.Intrinsics;

public final class AutoFragment extends TunerFragment {
    public AutoFragment() {
        // The tuner type goes to the TunerFragment constructor.
        super(AppSettings.TunerType.STROBE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Intrinsics.checkNotNullParameter(inflater, "inflater");
        // isCircularDisplay decides the variant. Round screens get the circular layout, and all
        // others get the rectangular one.
        if (!isCircularDisplay()) {
            return inflater.inflate(R.layout.tab_main_auto_rectangular, container, false);
        }
        return inflater.inflate(R.layout.tab_main_auto_circular, container, false);
    }
}
