package app.strobe

import android.graphics.Path
import android.graphics.RectF
import android.view.View
import com.dordatia.view.strobe.StrobeShapes

/** Measures and outlines the strobe's square or circle. */
object StrobeShapePaths {

    fun measureDimensions(view: View, shape: StrobeShapes.Shape, widthMeasureSpec: Int, heightMeasureSpec: Int) =
        intArrayOf(View.MeasureSpec.getSize(widthMeasureSpec), View.MeasureSpec.getSize(heightMeasureSpec))

    fun borderPath(bounds: RectF, borderWidth: Float) = Path()

    fun maskPath(bounds: RectF) = Path()
}
