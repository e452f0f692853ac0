package coachmark

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Rect
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.FrameLayout
import kotlin.math.max

/** An overlay that dims the screen but for its anchor and shows its content beside it. */
class Coachmark internal constructor(
    context: Context,
    root: View,
    content: View,
    anchor: View,
    padding: Int,
    backgroundColor: Int,
    private val animationDuration: Long
) {

    /** The activity's content frame, which the overlay covers. */
    private val container = root.rootView.findViewById<ViewGroup>(android.R.id.content)

    private val overlay = Overlay(context, anchor, padding, backgroundColor).apply {
        addView(content, FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT))
    }

    private var animated = false

    private var showing = false

    fun isShowing() = showing

    /** Puts the overlay over the activity, fading it in when animated. */
    fun show() {
        if (showing) {
            return
        }
        showing = true
        overlay.animate().cancel()
        if (overlay.parent == null) {
            container.addView(overlay, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        }
        if (fades()) {
            overlay.alpha = 0f
            overlay.animate().alpha(1f).setDuration(animationDuration)
        } else {
            overlay.alpha = 1f
        }
    }

    /** Takes the overlay away, fading it out when animated; it can be shown again. */
    fun hide() {
        if (!showing) {
            return
        }
        showing = false
        if (fades()) {
            overlay.animate().alpha(0f).setDuration(animationDuration).withEndAction(::remove)
        } else {
            remove()
        }
    }

    /** Takes the overlay away at once. */
    fun dismiss() {
        showing = false
        overlay.animate().cancel()
        remove()
    }

    fun setAnimated(animated: Boolean) {
        this.animated = animated
    }

    private fun fades() = animated && animationDuration > 0

    private fun remove() {
        (overlay.parent as? ViewGroup)?.removeView(overlay)
    }

    /**
     * Dims all but the anchor's bounds widened by the padding, lays the content out beside them
     * and keeps touches from reaching the screen below.
     */
    private class Overlay(context: Context, private val anchor: View, private val padding: Int, color: Int) :
        FrameLayout(context) {

        private val paint = Paint().apply { this.color = color }
        private val path = Path()
        private val hole = Rect()
        private val location = IntArray(2)

        /** Lays the content out again when the anchor has moved since the last layout. */
        private val follower = ViewTreeObserver.OnPreDrawListener {
            if (anchorBounds() == hole) {
                true
            } else {
                requestLayout()
                false
            }
        }

        init {
            setWillNotDraw(false)
            isClickable = true
        }

        /** The anchor's bounds in this view's coordinates, widened by the padding. */
        private fun anchorBounds(): Rect {
            anchor.getLocationInWindow(location)
            val left = location[0]
            val top = location[1]
            getLocationInWindow(location)
            val bounds = Rect(left - location[0], top - location[1],
                left - location[0] + anchor.width, top - location[1] + anchor.height)
            bounds.inset(-padding, -padding)
            return bounds
        }

        override fun onAttachedToWindow() {
            super.onAttachedToWindow()
            viewTreeObserver.addOnPreDrawListener(follower)
        }

        override fun onDetachedFromWindow() {
            viewTreeObserver.removeOnPreDrawListener(follower)
            super.onDetachedFromWindow()
        }

        override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
            hole.set(anchorBounds())
            val content = getChildAt(0)
            val width = content.measuredWidth
            val height = content.measuredHeight
            // Centred on the anchor within the overlay; below it where it fits, else above it,
            // else against the edge on the roomier side.
            val x = (hole.centerX() - width / 2).coerceIn(0, max(0, this.width - width))
            val below = this.height - hole.bottom
            val y = when {
                height <= below -> hole.bottom
                height <= hole.top -> hole.top - height
                below >= hole.top -> max(0, this.height - height)
                else -> 0
            }
            content.layout(x, y, x + width, y + height)
        }

        override fun onDraw(canvas: Canvas) {
            path.reset()
            path.fillType = Path.FillType.EVEN_ODD
            path.addRect(0f, 0f, width.toFloat(), height.toFloat(), Path.Direction.CW)
            path.addRect(hole.left.toFloat(), hole.top.toFloat(), hole.right.toFloat(), hole.bottom.toFloat(),
                Path.Direction.CW)
            canvas.drawPath(path, paint)
        }
    }
}
