package app.fonts;

import android.graphics.Typeface;

import java.util.concurrent.Executor;

/**
 * Hands the outcome of a font fetch to a FontCallback on the given executor.
 */
public class ExecutorFontCallback {

    public final FontLoader.FontCallback callback;
    public final Executor executor;

    public ExecutorFontCallback(FontLoader.FontCallback callback, Executor executor) {
        this.callback = callback;
        this.executor = executor;
    }

    /**
     * A typeface goes to onFontLoaded; without one, the reason goes to onFailed.
     */
    public void onTypefaceResult(FontRequestWorker.TypefaceResult result) {
        final Typeface typeface = result.typeface;
        final int reason = result.reason;
        if (typeface != null) {
            executor.execute(() -> callback.onFontLoaded(typeface));
        } else {
            executor.execute(() -> callback.onFailed(reason));
        }
    }
}
