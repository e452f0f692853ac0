/*
 * A clickable span that, when tapped, asks the BaseActivity given at construction to show its pro
 * upgrade. withProSuffix in HtmlUtil attaches it to a suffix.
 */
package app.html;

import android.text.style.ClickableSpan;
import android.view.View;

import com.dordatia.BaseActivity;

import kotlin.jvm.internal.Intrinsics;

public final class ActivityLinkSpan extends ClickableSpan {
    public final BaseActivity activity;

    public ActivityLinkSpan(BaseActivity baseActivity) {
        this.activity = baseActivity;
    }

    @Override // android.text.style.ClickableSpan
    public void onClick(View view) {
        Intrinsics.checkNotNullParameter(view, "textView");
        this.activity.showProUpgrade();
    }
}
