/*
 * Holds one FirebaseAnalytics for the process, built on first request from the default Firebase
 * app's application context; the firebase parameter is never read.
 */
package analytics.firebase;

import com.google.firebase.Firebase;
import com.google.firebase.FirebaseKt;
import com.google.firebase.analytics.FirebaseAnalytics;

public abstract class FirebaseAnalyticsKt {

    public static final Object lock = new Object();

    /**
     * volatile lets the unlocked first check see a fully built instance.
     */
    public static volatile FirebaseAnalytics instance;

    // Lazily creates the shared instance with double-checked locking.
    public static final FirebaseAnalytics getFirebaseAnalytics(Firebase firebase) {
        if (instance == null) {
            synchronized (lock) {
                if (instance == null) {
                    instance = FirebaseAnalytics.getInstance(FirebaseKt.getApp(Firebase.INSTANCE).getApplicationContext());
                }
            }
        }
        return instance;
    }
}
