/*
 * Shows the theme backdrop through a window cut into a mask-coloured frame, either a circle or a
 * rounded square. Colour, border width, corner radius and shape come from styled attributes at
 * construction, and onMeasure sizes the view through StrobeShapePaths. Each size change rebuilds
 * the bounds and both paths, aligns the backdrop with the screenContent view and renders
 * everything into a new bitmap that onDraw copies at the padding offset.
 */
package com.dordatia.view.strobe

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.RectF
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.View
import app.strobe.BackdropDrawable
import app.strobe.StrobeShapePaths
import com.dordatia.strobe.R
import kotlin.math.ceil

/**
 * View that draws its backdrop covered by a filled mask with a cut-out in the shape of the strobe.
 */
class StrobePatternMaskView(
        context: Context,
        attrs: AttributeSet?) : View(context, attrs) {

    /** The bitmap to draw. */
    private var maskBitmap: Bitmap?

    /** The bounds of the strobe. */
    private var bounds: RectF?

    /** The type of shape. */
    var strobeType: StrobeShapes.Shape

    /**
     * Fill colour of the frame; the attribute defaults to 0, which is fully transparent.
     */
    private val maskColor: Int

    /**
     * Distance by which the cut-out is inset from the bounds on every side, and so the frame's
     * thickness.
     */
    private val borderWidth: Float

    private val cornerRadius: Float

    /** Drawable drawn behind the mask. */
    private lateinit var backdrop: Drawable

    companion object {
    }

    init {
        val attributes = context.theme.obtainStyledAttributes(attrs, R.styleable.StrobePatternMaskView, 0, 0)

        // The corner radius defaults to half the border width, so a 4px border gives a 2px radius.
        maskColor = attributes.getColor(R.styleable.StrobePatternMaskView_strobeMaskColor, 0)
        borderWidth = attributes.getDimension(R.styleable.StrobePatternMaskView_strobeMaskBorderWidth, 0f)
        cornerRadius = attributes.getDimension(R.styleable.StrobePatternMaskView_strobeMaskCornerRadius, borderWidth * .5f)
        // Any shape string other than "circle", including a missing one, yields SQUARE.
        strobeType = when (attributes.getString(R.styleable.StrobePatternMaskView_strobeMaskShape) ?: "square") {
            "circle" -> StrobeShapes.Shape.CIRCLE
            else -> StrobeShapes.Shape.SQUARE
        }
        // recycle hands the typed array back for reuse, so it must come after the last read from
        // it.
        attributes.recycle()

        backdrop = BackdropDrawable(context.theme)

        maskBitmap = null
        bounds = null
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        val bounds = this.bounds
        val maskBitmap = this.maskBitmap

        // Both stay null until onSizeChanged has run, so a draw pass before the first layout
        // leaves the view empty.
        if (bounds != null && maskBitmap != null) {
            canvas.drawBitmap(maskBitmap, bounds.left, bounds.top, null)
        }
    }

    override fun onMeasure(
            widthMeasureSpec: Int,
            heightMeasureSpec: Int) {
        val dim = StrobeShapePaths.measureDimensions(
                this, strobeType, widthMeasureSpec, heightMeasureSpec)
        setMeasuredDimension(dim[0], dim[1])
    }

    override fun onSizeChanged(
            w: Int,
            h: Int,
            oldw: Int,
            oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)

        val paddingLeftF = paddingLeft.toFloat()
        val paddingRightF = paddingRight.toFloat()
        val paddingTopF = paddingTop.toFloat()
        // With w 200 and every padding 8, the bounds below run from 8 to ceil(192.1) = 193, so the
        // bitmap is 185 px wide.
        val paddingBottomF = paddingBottom.toFloat()

        // the right and bottom edges are rounded up
        bounds = RectF(
                paddingLeftF,
                paddingTopF,
                ceil(w - paddingRightF + .1f),
                ceil(h - paddingBottomF + .1f))

        val clip = if (strobeType == StrobeShapes.Shape.CIRCLE) {
            StrobeShapePaths.borderPath(
                    bounds!!,
                    borderWidth)
        } else {
            // Insetting by borderWidth while the outer path uses cornerRadius + borderWidth keeps
            // inner and outer corners concentric, so the frame stays borderWidth thick around the
            // bends.
            val r = bounds!!
            Path().apply {
                addRoundRect(
                        RectF(
                                r.left + borderWidth,
                                r.top + borderWidth,
                                r.right - borderWidth,
                                r.bottom - borderWidth),
                        cornerRadius,
                        cornerRadius,
                        Path.Direction.CCW)
            }
        }

        val mask = if (strobeType == StrobeShapes.Shape.CIRCLE) {
            StrobeShapePaths.maskPath(
                    bounds!!)
        } else {
            Path().apply {
                addRoundRect(
                        bounds!!,
                        cornerRadius + borderWidth,
                        cornerRadius + borderWidth,
                        Path.Direction.CW)
            }
        }

        val location = IntArray(2)
        getLocationInWindow(location)

        // align the backdrop with the screen content
        rootView.findViewById<View>(R.id.screenContent).run {
            val screenWidth = width
            val backdropLocation = IntArray(2)
            getLocationInWindow(backdropLocation)
            // % binds before -, so only the horizontal offset wraps at the screen width: with
            // screenContent at (0, 80), this view at (1130, 300) and width 1080, left = -50 and
            // top = -220.
            val left = backdropLocation[0] - location[0] % screenWidth
            val top = backdropLocation[1] - location[1]
            backdrop.setBounds(
                    left,
                    top,
                    left + screenWidth,
                    top + height)
        }

        maskBitmap = Bitmap.createBitmap(
                bounds!!.width().toInt(),
                bounds!!.height().toInt(),
                Bitmap.Config.ARGB_8888).apply {
            Canvas(this).apply {
                backdrop.draw(this)
                // The mask fill covers the whole outer shape over the backdrop; outside that
                // shape, such as the square's rounded corners, the backdrop stays visible.
                drawPath(mask, Paint(Paint.ANTI_ALIAS_FLAG).apply {
                    style = Paint.Style.FILL
                    color = maskColor
                })
                drawPath(clip, Paint(Paint.ANTI_ALIAS_FLAG).apply {
                    style = Paint.Style.FILL
                    color = maskColor
                    // SRC_OUT keeps the source only where the destination is transparent, so with
                    // an opaque maskColor the cut-out area, backdrop included, is cleared to
                    // transparent and only the frame remains.
                    xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_OUT)
                })
            }
        }

        invalidate()
    }
}
