package app.fonts;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Process;

import androidx.core.provider.FontRequest;
import androidx.core.provider.FontsContractCompat.FontFamilyResult;
import androidx.core.provider.FontsContractCompat.FontRequestCallback;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * Fetches typefaces from font providers, blocking or in the background.
 */
public abstract class FontRequestWorker {

    public static final ThreadPoolExecutor BACKGROUND_EXECUTOR = ThreadPools.createBackgroundExecutor(
            "fonts", Process.THREAD_PRIORITY_BACKGROUND, 10000);

    /**
     * Fetches the typeface, hands it or the reason for failure to the callback, and returns it
     * (null on failure). A timeout of -1 fetches in the calling thread for as long as it takes;
     * any other fetches in the background, and a fetch that takes longer than that many
     * milliseconds fails with FAIL_REASON_FONT_LOAD_ERROR.
     */
    public static Typeface requestFontSync(final Context context, FontRequest request,
                                           ExecutorFontCallback callback, final int style,
                                           int timeout) {
        final List<FontRequest> requests = FontRequests.of(request);
        TypefaceResult result;
        if (timeout == -1) {
            result = getFontSync(context, requests, style);
        } else {
            try {
                result = (TypefaceResult) ThreadPools.runWithTimeout(BACKGROUND_EXECUTOR,
                        () -> getFontSync(context, requests, style), timeout);
            } catch (InterruptedException e) {
                result = new TypefaceResult(null, FontRequestCallback.FAIL_REASON_FONT_LOAD_ERROR);
            }
        }
        callback.onTypefaceResult(result);
        return result.typeface;
    }

    /**
     * Fetches the typeface on the executor (the shared background one when null) and hands it or
     * the reason for failure to the callback. Each request after the first is a fallback, tried in
     * order while the earlier ones give no typeface. Returns null: the typeface comes only through
     * the callback.
     */
    public static Typeface requestFontAsync(final Context context, final List<FontRequest> requests,
                                            final int style, Executor executor,
                                            final ExecutorFontCallback callback) {
        ThreadPools.postResult(executor != null ? executor : BACKGROUND_EXECUTOR,
                () -> getFontSync(context, requests, style),
                // ReplyRunnable hands over null when the fetch threw.
                result -> callback.onTypefaceResult(result != null ? (TypefaceResult) result
                        : new TypefaceResult(null, FontRequestCallback.FAIL_REASON_FONT_LOAD_ERROR)));
        return null;
    }

    /**
     * Queries the providers and makes the typeface from the first request whose files give one.
     */
    public static TypefaceResult getFontSync(Context context, List<FontRequest> requests, int style) {
        FontLoader.FontResult result;
        try {
            result = FontProviderQuery.query(context, requests, null);
        } catch (IOException e) {
            return new TypefaceResult(null, FontRequestCallback.FAIL_REASON_PROVIDER_NOT_FOUND);
        }
        if (result.getStatusCode() != FontFamilyResult.STATUS_OK) {
            return new TypefaceResult(null,
                    result.getStatusCode() == FontFamilyResult.STATUS_WRONG_CERTIFICATES
                            ? FontRequestCallback.FAIL_REASON_WRONG_CERTIFICATES
                            : FontRequestCallback.FAIL_REASON_FONT_LOAD_ERROR);
        }
        int reason = FontRequestCallback.FAIL_REASON_FONT_NOT_FOUND;
        for (FontLoader.FontFileInfo[] fonts : result.getFonts()) {
            if (fonts.length == 0) {
                continue;
            }
            Typeface typeface = FontTypeface.create(context, null, fonts, style);
            if (typeface != null) {
                return new TypefaceResult(typeface, FontRequestCallback.RESULT_OK);
            }
            reason = FontRequestCallback.FAIL_REASON_FONT_LOAD_ERROR;
        }
        return new TypefaceResult(null, reason);
    }

    /**
     * A fetched typeface, or null with the reason it could not be had.
     */
    public static final class TypefaceResult {
        public final Typeface typeface;
        public final int reason;

        public TypefaceResult(Typeface typeface, int reason) {
            this.typeface = typeface;
            this.reason = reason;
        }
    }
}
