package app.fonts;

import android.content.Context;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.CancellationSignal;
import android.os.Handler;

import androidx.core.provider.FontRequest;
import androidx.core.util.Preconditions;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.Executor;

/**
 * Util class for loading fonts.
 */
public abstract class FontLoader {

    /**
     * Passes the files straight through with a fixed last argument of 0; the result comes from
     * FontTypeface.create unchanged.
     */
    public static Typeface loadSystemFonts(
            Context context, CancellationSignal cancellationSignal, FontFileInfo[] fonts) {
        return FontTypeface.create(context, cancellationSignal, fonts, 0);
    }

    /**
     * Wraps the single request with FontRequests.of and queries the provider; an IOException from
     * the query reaches the caller.
     */
    public static FontResult fetchFont(Context context, CancellationSignal signal, FontRequest request)
            throws IOException {
        return FontProviderQuery.query(context, FontRequests.of(request), signal);
    }

    /**
     * Get a Typeface for the given font requests and style.
     */
    public static Typeface requestFonts(
            final Context context,
            List<FontRequest> requests,
            final int style,
            final boolean isBlockingFetch,
            final int timeout,
            final Handler handler,
            FontCallback callback) throws IOException {
        // Callbacks are posted to this handler, so it must be non-null even for a blocking fetch,
        // or HandlerExecutor throws.
        final Executor executor = ThreadPools.createHandlerExecutor(handler);
        ExecutorFontCallback resultCallback = new ExecutorFontCallback(callback, executor);

        if (isBlockingFetch) {
            // A blocking fetch takes exactly one request. More than one is rejected here, and an
            // empty list fails at get(0) with IndexOutOfBoundsException.
            if (requests.size() > 1) {
                throw new IllegalArgumentException("Fallbacks with blocking fetches are not supported"
                        + " for performance reasons");
            }

            final FontRequest fontRequest = requests.get(0);
            return FontRequestWorker.requestFontSync(
                    context,
                    fontRequest,
                    resultCallback,
                    style,
                    timeout);
        } else {
            // The async path gets the whole list, so every request after the first is a fallback;
            // the fourth argument is always null here.
            return FontRequestWorker.requestFontAsync(
                    context,
                    requests,
                    style,
                    null,
                    resultCallback);
        }
    }

    /**
     * Callback used for asynchronously getting a font.
     */
    public static abstract class FontCallback {
        /**
         * Called when the font has been retrieved successfully.
         *
         * @param typeface The retrieved Typeface.
         */
        public abstract void onFontLoaded(Typeface typeface);

        /**
         * Called when retrieval has failed.
         */
        public abstract void onFailed(int reason);
    }

    /**
     * Indicates a result for a font font.
     */
    public static class FontResult {
        /**
         * Set once in a constructor; the list is never null when built from an array.
         */
        public final int statusCode;
        public final List<FontFileInfo[]> fonts;

        /**
         * Constructs a FontResult.
         *
         * @param statusCode The provider status code.
         * @param fonts      Font file metadata retrieved from the provider.
         */
        public FontResult(int statusCode, FontFileInfo[] fonts) {
            this.statusCode = statusCode;
            // A single array becomes an immutable one-element list, so isMultiFont is false and
            // getFonts cannot be modified.
            this.fonts = Collections.singletonList(fonts);
        }

        /**
         * Keeps the caller's list as given. An empty list makes getFirstFont throw.
         */
        public static FontResult ofFonts(
                int statusCode, List<FontFileInfo[]> fonts) {
            return new FontResult(statusCode, fonts);
        }

        public static FontResult ofFontArray(int statusCode, FontFileInfo[] fonts) {
            return new FontResult(statusCode, fonts);
        }

        /**
         * Returns the status code for the fetch.
         *
         * @return the provider status code.
         */
        public int getStatusCode() {
            return statusCode;
        }

        /**
         * Throws IndexOutOfBoundsException when the list is empty.
         */
        public FontFileInfo[] getFirstFont() {
            return fonts.get(0);
        }

        /**
         * Returns list of returned font files' metadata.
         */
        public List<FontFileInfo[]> getFonts() {
            return fonts;
        }

        /**
         * True only for two or more arrays; an empty list also gives false.
         */
        public boolean isMultiFont() {
            return fonts.size() > 1;
        }

        public FontResult(int statusCode, List<FontFileInfo[]> fonts) {
            this.statusCode = statusCode;
            this.fonts = fonts;
        }
    }

    /**
     * Represents font file and associated metadata provided by the font source.
     */
    public static class FontFileInfo {

        public final Uri uri;
        public final int ttcIndex;
        public final int weight;
        public final boolean italic;
        public final String variationSettings;
        public final int fontIndex;

        /**
         * Constructs a FontFileInfo.
         *
         * @param uri      Uri of the font file.
         * @param ttcIndex TTC (True Type Collection) index of the font file.
         * @param weight   Weight of the font.
         * @param italic   Whether the font is italic.
         */
        public FontFileInfo(Uri uri, int ttcIndex, int weight, boolean italic, int fontIndex) {
            // Variation settings are null for fonts built this way.
            this(uri, ttcIndex, weight, italic, null, fontIndex);
        }

        public static FontFileInfo create(Uri uri, int ttcIndex, int weightValue, boolean italicValue, int fontIndex) {
            return new FontFileInfo(uri, ttcIndex, weightValue, italicValue, fontIndex);
        }

        /**
         * Constructs a FontFileInfo.
         *
         * @param uri               Uri of the font file.
         * @param ttcIndex          TTC (True Type Collection) index of the font file.
         * @param weight            Weight of the font.
         * @param italic            Whether the font is italic.
         * @param variationSettings font variation settings of the font file.
         */
        public FontFileInfo(Uri uri, int ttcIndex, int weight, boolean italic,
                            String variationSettings, int fontIndex) {
            // The uri must be non-null; every other field is stored as given, with no range check.
            this.uri = Preconditions.checkNotNull(uri);
            this.ttcIndex = ttcIndex;
            this.weight = weight;
            this.italic = italic;
            this.variationSettings = variationSettings;
            this.fontIndex = fontIndex;
        }

        public FontFileInfo(String familyName, String variationSettings) {
            uri = new Uri.Builder().scheme("systemfont").authority(familyName).build();
            ttcIndex = 0;
            weight = 400;
            italic = false;
            this.variationSettings = variationSettings;
            fontIndex = 0;
        }

        /**
         * Returns the URI associated with this font file.
         */
        public Uri getUri() {
            return uri;
        }

        /**
         * Returns the TTC (TrueType Collection) index for this font file.
         */
        public int getTtcIndex() {
            return ttcIndex;
        }

        /**
         * Returns the font variation settings.
         */
        public String getVariationSettings() {
            return variationSettings;
        }

        /**
         * Returns the weight value.
         */
        public int getWeight() {
            return weight;
        }

        /**
         * Returns whether or not this font file is italic.
         */
        public boolean isItalic() {
            return italic;
        }

        /**
         * Returns null for any uri whose scheme is not "systemfont".
         */
        public String getSystemFontAuthority() {
            if (isSystemFont()) {
                return uri.getAuthority();
            }
            return null;
        }

        public boolean isSystemFont() {
            // Objects.equals keeps a uri without a scheme from throwing; such a uri is not a
            // system font.
            return Objects.equals(uri.getScheme(), "systemfont");
        }

        public int getFontIndex() {
            return fontIndex;
        }
    }


}
