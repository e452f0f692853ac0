/*
 * Helpers that read the app's version name and the current locale with fallbacks, build styled
 * news text from a raw resource through HtmlUtil.parseHtml, and show dialog fragments. A dialog is
 * skipped when its activity is finishing, and replaceDialog first dismisses any dialog already
 * shown under the same tag. INSTANCE is the shared object, and no method keeps state, so calls can
 * come in any order.
 */
package app.html;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.LocaleList;
import android.text.SpannableString;
import android.text.Spanned;
import android.util.Log;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.dordatia.BaseActivity;
import com.dordatia.strobe.R;

import java.io.InputStream;
import java.util.Locale;

import kotlin.jvm.internal.Intrinsics;

public final class AboutUtil {
    public static final AboutUtil INSTANCE = new AboutUtil();

    /**
     * Returns the versionName from this package's info. It returns an empty string when that name
     * is null or the lookup throws NameNotFoundException, so callers never get null.
     */
    public final String getAppVersion(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        try {
            String versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            return versionName == null ? "" : versionName;
        }
        catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    public final Locale getLocale(Context context) {
        Locale locale;
        Intrinsics.checkNotNullParameter(context, "context");
        // Before API 24 the configuration holds a single locale. From 24 on, the first entry of
        // the locale list is the primary one.
        if (Build.VERSION.SDK_INT < 24) {
            locale = context.getResources().getConfiguration().locale;
        }
        else {
            LocaleList locales = context.getResources().getConfiguration().getLocales();
            Intrinsics.checkNotNullExpressionValue(locales, "getLocales(...)");
            // An empty list yields null here, and the check below then falls back to en-US.
            locale = !locales.isEmpty() ? locales.get(0) : null;
        }
        if (locale == null) {
            locale = new Locale("en", "US");
        }
        return locale;
    }

    /**
     * Fills in defaults from the mask. When bit 2 is set, includeClass becomes empty, so every
     * element that is not excluded renders. The handler argument is ignored.
     */
    public static Spanned getNewsHtml$default(AboutUtil aboutUtil, Context context, String includeClass, int mask, Object handler) {
        if ((mask & 2) != 0) {
            includeClass = "";
        }
        return aboutUtil.getNewsHtml(context, includeClass);
    }

    public final Spanned getNewsHtml(Context context, String includeClass) {
        boolean isPro;
        boolean excludeFree;
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(includeClass, "includeClass");
        // Only a BaseActivity context can report pro status. Any other context counts as not pro.
        BaseActivity baseActivity = context instanceof BaseActivity ? (BaseActivity) context : null;
        String excludeClass = "";
        if (baseActivity != null && baseActivity.isPro()) {
            isPro = true;
        }
        else {
            isPro = false;
        }
        if (isPro) {
            excludeFree = true;
        }
        else {
            excludeFree = false;
        }
        // For pro users, elements whose classes include "free" are dropped, along with their
        // descendants, which inherit classes. Otherwise nothing is excluded.
        if (excludeFree) {
            excludeClass = "free";
        }
        try {
            InputStream newsStream = context.getResources().openRawResource(R.raw.news);
            Intrinsics.checkNotNullExpressionValue(newsStream, "openRawResource(...)");
            return HtmlUtil.INSTANCE.parseHtml(context, newsStream, includeClass, excludeClass);
        }
        catch (Exception e) {
            Log.e("AboutActivity", "fromHtml caught exception: " + e.getMessage());
            return new SpannableString("");
        }
    }

    public final void showDialogSafely(FragmentManager fragmentManager, DialogFragment dialogFragment, String tag) {
        Intrinsics.checkNotNullParameter(fragmentManager, "fragmentManager");
        Intrinsics.checkNotNullParameter(dialogFragment, "dialogFragment");
        Intrinsics.checkNotNullParameter(tag, "tag");
        // getActivity is null for a fragment not attached to an activity, and the dialog is then
        // still shown. Only an attached, finishing activity skips the show.
        Activity activity = dialogFragment.getActivity();
        if (activity != null) {
            if (activity.isFinishing()) {
                return;
            }
        }
        dialogFragment.show(fragmentManager, tag);
    }

    public final void replaceDialog(FragmentManager fragmentManager, DialogFragment dialogFragment, String tag) {
        Intrinsics.checkNotNullParameter(fragmentManager, "fragmentManager");
        Intrinsics.checkNotNullParameter(dialogFragment, "dialogFragment");
        Intrinsics.checkNotNullParameter(tag, "tag");
        // The cast assumes that whatever is registered under this tag is a DialogFragment. Any
        // other fragment type would throw ClassCastException.
        DialogFragment existing = (DialogFragment) fragmentManager.findFragmentByTag(tag);
        if (existing != null) {
            existing.dismiss();
        }
        showDialogSafely(fragmentManager, dialogFragment, tag);
    }
}
