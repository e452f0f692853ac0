/*
 * A drawable that fills its bounds with one colour, taken from the theme's backdropColor attribute
 * when it is created. Alpha and a colour filter can be changed afterwards through the paint.
 */
package app.strobe

import android.content.res.Resources
import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.drawable.Drawable
import android.util.TypedValue
import com.dordatia.strobe.R

/** The screen's backdrop in the theme's colours: its bounds filled with the theme's backdropColor. */
class BackdropDrawable(theme: Resources.Theme) : Drawable() {

    /**
     * The theme is read only once, so a later theme change needs a new drawable.
     */
    private val paint = Paint().apply {
        val value = TypedValue()
        theme.resolveAttribute(R.attr.backdropColor, value, true)
        color = value.data
    }

    override fun draw(canvas: Canvas) {
        canvas.drawRect(bounds, paint)
    }

    /**
     * Replaces the paint colour's alpha and redraws.
     */
    override fun setAlpha(alpha: Int) {
        paint.alpha = alpha
        invalidateSelf()
    }

    override fun setColorFilter(colorFilter: ColorFilter?) {
        paint.colorFilter = colorFilter
        invalidateSelf()
    }

    @Deprecated("Deprecated in Java")
    override fun getOpacity() = PixelFormat.OPAQUE
}
