/*
 * Tints background colors that match the theme's surface color according to elevation. The context
 * constructor reads the overlay switch and colors from theme attributes, defaulting to off and 0.
 * compositeOverlay returns other colors, or any color when disabled, unchanged. blendOverlay
 * layers the overlay color at an elevation-based alpha, then the accent at a fixed low alpha, and
 * keeps the input's own alpha.
 */
package elevation.overlay;

import android.content.Context;
import android.graphics.Color;

import androidx.core.graphics.ColorUtils;

import com.dordatia.strobe.R;
import com.google.android.material.color.MaterialColors;
import com.google.android.material.resources.MaterialAttributes;

public class ElevationOverlayProvider {
    /**
     * Works out to round(5.1) = 5 of 255, about 2 percent, the alpha the accent layer gets.
     */
    public static final int OVERLAY_OPACITY =
            (int) Math.round(255 * 0.02 * 100 / 100.0);


    public final boolean enabled;


    public final int overlayColor;


    public final int accentColor;


    public final int surfaceColor;


    public final float displayDensity;

    public ElevationOverlayProvider(Context context) {
        this(
                MaterialAttributes.resolveBoolean(
                        context, R.attr.elevationOverlayEnabled,
                        false),
                MaterialColors.getColor(
                        context, R.attr.elevationOverlayColor, 0),
                MaterialColors.getColor(
                        context, R.attr.elevationOverlayAccentColor, 0),
                MaterialColors.getColor(
                        context, R.attr.colorSurface, 0),
                context.getResources().getDisplayMetrics().density);
    }

    public ElevationOverlayProvider(
            boolean enabled,
            int overlayColor,
            int accentColor,
            int surfaceColor,
            float displayDensity) {
        this.enabled = enabled;
        this.overlayColor = overlayColor;
        this.accentColor = accentColor;
        this.surfaceColor = surfaceColor;
        this.displayDensity = displayDensity;
    }


    public int compositeOverlay(int backgroundColor, float elevation) {
        if (enabled && isSurfaceColor(backgroundColor)) {
            return blendOverlay(backgroundColor, elevation);
        }
        return backgroundColor;
    }

    // Overlay alpha grows logarithmically with elevation in dp, capped at fully opaque.
    public float calculateOverlayAlpha(float elevation) {
        // Non-positive elevation gives 0 rather than the formula's 2 percent floor, so flat
        // surfaces stay untinted; the density check also avoids dividing by zero.
        if (displayDensity <= 0 || elevation <= 0) {
            return 0;
        }
        // Example: density 2 and elevation 8 px give 4 dp; log1p(4) is about 1.609, so 4.5 * 1.609
        // + 2 is about 9.24 percent, returned as about 0.092.
        float dp = elevation / displayDensity;
        float alphaPercent = 4.5f * ((float) Math.log1p(dp)) + 2f;
        return Math.min(alphaPercent / 100f, 1.0f);
    }

    public int blendOverlay(int backgroundColor, float elevation) {
        float alpha = calculateOverlayAlpha(elevation);
        int backgroundAlpha = Color.alpha(backgroundColor);
        // Layering uses an opaque copy, and the original alpha is restored at the end, so alpha
        // 128 in gives alpha 128 out.
        int opaqueBackgroundColor = ColorUtils.setAlphaComponent(backgroundColor, 255);
        int compositeColor = MaterialColors.layer(opaqueBackgroundColor, overlayColor, alpha);
        if (alpha > 0 && accentColor != Color.TRANSPARENT) {
            compositeColor =
                    MaterialColors.layer(
                            compositeColor,
                            ColorUtils.setAlphaComponent(accentColor, OVERLAY_OPACITY));
        }
        return ColorUtils.setAlphaComponent(compositeColor, backgroundAlpha);
    }


    public boolean isEnabled() {
        return enabled;
    }

    public final boolean isSurfaceColor(int color) {
        return ColorUtils.setAlphaComponent(color, 255) == surfaceColor;
    }
}
