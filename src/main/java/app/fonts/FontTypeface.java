package app.fonts;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Build;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Makes typefaces from font files.
 */
public abstract class FontTypeface {

    /**
     * Makes a typeface from the file among the fonts that best fits the style: a system font by
     * its family name, any other by opening its uri. Null when there is no file or it cannot be
     * read.
     */
    public static Typeface create(Context context, CancellationSignal cancellationSignal,
                                  FontLoader.FontFileInfo[] fonts, int style) {
        FontLoader.FontFileInfo font = findBestFont(fonts, style);
        if (font == null) {
            return null;
        }
        if (font.isSystemFont()) {
            return Typeface.create(font.getSystemFontAuthority(), style);
        }
        try (ParcelFileDescriptor pfd = context.getContentResolver()
                .openFileDescriptor(font.getUri(), "r", cancellationSignal)) {
            if (pfd == null) {
                return null;
            }
            if (Build.VERSION.SDK_INT >= 26) {
                Typeface.Builder builder = new Typeface.Builder(pfd.getFileDescriptor())
                        .setTtcIndex(font.getTtcIndex())
                        .setWeight(font.getWeight())
                        .setItalic(font.isItalic());
                if (font.getVariationSettings() != null) {
                    builder.setFontVariationSettings(font.getVariationSettings());
                }
                return builder.build();
            }
            return createFromCopy(context, pfd);
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * The font whose weight is nearest the style's (400, or 700 for bold), italic deciding
     * between equally near ones; the first of equally good ones.
     */
    private static FontLoader.FontFileInfo findBestFont(FontLoader.FontFileInfo[] fonts, int style) {
        int weight = (style & Typeface.BOLD) == 0 ? 400 : 700;
        boolean italic = (style & Typeface.ITALIC) != 0;
        FontLoader.FontFileInfo best = null;
        int bestDistance = Integer.MAX_VALUE;
        for (FontLoader.FontFileInfo font : fonts) {
            int distance = Math.abs(font.getWeight() - weight) * 2 + (font.isItalic() == italic ? 0 : 1);
            if (distance < bestDistance) {
                best = font;
                bestDistance = distance;
            }
        }
        return best;
    }

    /**
     * Before API 26 a typeface is made only from a file, so the font is copied to a temporary one.
     */
    private static Typeface createFromCopy(Context context, ParcelFileDescriptor pfd)
            throws IOException {
        File file = File.createTempFile(".font", null, context.getCacheDir());
        try {
            try (InputStream in = new FileInputStream(pfd.getFileDescriptor());
                 OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, n);
                }
            }
            return Typeface.createFromFile(file);
        } catch (RuntimeException e) {
            // createFromFile throws when the file holds no font it can read.
            return null;
        } finally {
            file.delete();
        }
    }
}
