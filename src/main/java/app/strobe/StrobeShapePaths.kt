package app.strobe

import android.graphics.Path
import android.graphics.RectF
import android.view.View
import com.dordatia.view.strobe.StrobeShapes
import kotlin.math.min

/** Measures and outlines the strobe's square or circle. */
object StrobeShapePaths {

    /** The square fills the space it is given; the circle takes the largest square inside it. */
    fun measureDimensions(view: View, shape: StrobeShapes.Shape, widthMeasureSpec: Int, heightMeasureSpec: Int): IntArray {
        val width = View.getDefaultSize(view.minimumWidth, widthMeasureSpec)
        val height = View.getDefaultSize(view.minimumHeight, heightMeasureSpec)
        if (shape == StrobeShapes.Shape.SQUARE) {
            return intArrayOf(width, height)
        }
        val side = min(width, height)
        return intArrayOf(side, side)
    }

    /** The circle inside the border: centred in the bounds, borderWidth in from their shorter side. */
    fun borderPath(bounds: RectF, borderWidth: Float) = Path().apply {
        addCircle(bounds.centerX(), bounds.centerY(), min(bounds.width(), bounds.height()) / 2 - borderWidth, Path.Direction.CCW)
    }

    /** The circle touching the shorter side of the bounds. */
    fun maskPath(bounds: RectF) = Path().apply {
        addCircle(bounds.centerX(), bounds.centerY(), min(bounds.width(), bounds.height()) / 2, Path.Direction.CW)
    }
}
