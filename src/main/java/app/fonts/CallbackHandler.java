package app.fonts;

import android.os.Handler;
import android.os.Looper;

/**
 * Makes the handler that results are handed back on.
 */
public abstract class CallbackHandler {

    /**
     * A handler on the calling thread's looper, or on the main looper when that thread has none.
     */
    public static Handler create() {
        Looper looper = Looper.myLooper();
        return new Handler(looper != null ? looper : Looper.getMainLooper());
    }
}
