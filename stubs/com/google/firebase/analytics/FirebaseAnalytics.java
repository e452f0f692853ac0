// Stand-in for com.google.firebase.analytics.FirebaseAnalytics: the analytics service cannot run
// here, so this only gives an analytics instance for the context it is asked for.
package com.google.firebase.analytics;

import android.content.Context;

public final class FirebaseAnalytics {

    private final Context context;

    private FirebaseAnalytics(Context context) {
        this.context = context;
    }

    /**
     * Gives a new instance for the given context each time; callers keep the one they want.
     */
    public static FirebaseAnalytics getInstance(Context context) {
        return new FirebaseAnalytics(context);
    }
}
