// Stand-in for com.google.firebase.FirebaseApp: the default app, made from a context, and the
// application context it holds.
package com.google.firebase;

import android.content.Context;

public final class FirebaseApp {

    private static volatile FirebaseApp defaultApp;

    private final Context applicationContext;

    private FirebaseApp(Context applicationContext) {
        this.applicationContext = applicationContext;
    }

    /**
     * Makes the default app from the context's application context; later calls keep the first.
     */
    public static synchronized FirebaseApp initializeApp(Context context) {
        if (defaultApp == null) {
            defaultApp = new FirebaseApp(context.getApplicationContext());
        }
        return defaultApp;
    }

    /**
     * The default app; it must have been made by initializeApp first.
     */
    public static FirebaseApp getInstance() {
        FirebaseApp app = defaultApp;
        if (app == null) {
            throw new IllegalStateException("Default FirebaseApp is not initialized");
        }
        return app;
    }

    /**
     * The application context.
     */
    public Context j() {
        return applicationContext;
    }
}
