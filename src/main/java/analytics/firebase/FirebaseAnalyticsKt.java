package analytics.firebase;

import com.google.firebase.analytics.FirebaseAnalytics;

import i5.c_2;

public abstract class FirebaseAnalyticsKt {

    public static final Object lock = new Object();

    /**
     * Volatile, so a thread that sees a non-null value also sees a fully built instance.
     */
    public static volatile FirebaseAnalytics instance;

    // Lazily creates the shared instance with double-checked locking.
    public static final FirebaseAnalytics getFirebaseAnalytics(c_2 firebase) {
        if (instance == null) {
            synchronized (lock) {
                if (instance == null) {
                    instance = FirebaseAnalytics.getInstance(i5.m_2.a(c_2.a).j());
                }
            }
        }
        // The volatile field is read only once after the check.
        FirebaseAnalytics firebaseAnalytics = instance;
        return firebaseAnalytics;
    }
}
