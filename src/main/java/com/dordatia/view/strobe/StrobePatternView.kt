package com.dordatia.view.strobe

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.os.SystemClock
import android.util.AttributeSet
import android.view.View
import app.strobe.StrobeShapePaths
import com.dordatia.strobe.R
import kotlin.math.floor
import kotlin.math.min

/**
 * The moving strobe pattern: stripes that drift one way while the sound is sharp of the reference,
 * the other way while it is flat, and stand still when it is in tune.
 */
class StrobePatternView(context: Context, attrs: AttributeSet?) : View(context, attrs) {

    /** Square stripes or circle sectors, from the layout's strobeMaskShape. */
    val shape: StrobeShapes.Shape

    /**
     * Position of the pattern in stripe periods. It grows while the sound is sharp, which moves
     * the stripes right and turns the sectors clockwise.
     */
    var phase = 0.0
        private set

    /** Periods per second: the sound's frequency less the reference's. */
    private var speed = 0.0

    private var running = false

    /** Uptime of the last frame. */
    private var lastFrameMillis = 0L

    private val frameTask = Runnable { onFrame() }

    private val backgroundPaint = Paint(Paint.ANTI_ALIAS_FLAG)

    private val stripePaint = Paint(Paint.ANTI_ALIAS_FLAG)

    init {
        val attributes = context.theme.obtainStyledAttributes(attrs, R.styleable.StrobePatternView, 0, 0)
        shape = when (attributes.getString(R.styleable.StrobePatternView_strobeMaskShape) ?: "square") {
            "circle" -> StrobeShapes.Shape.CIRCLE
            else -> StrobeShapes.Shape.SQUARE
        }
        stripePaint.color = attributes.getColor(R.styleable.StrobePatternView_strobePatternColor, Color.BLACK)
        backgroundPaint.color = attributes.getColor(R.styleable.StrobePatternView_strobePatternBackgroundColor, Color.WHITE)
        attributes.recycle()
    }

    /**
     * Sets the pattern's speed from the sound's half-period durations in seconds, the first
     * `count` of [timeOffsets], against the reference [frequency].
     */
    fun updatePattern(frequency: Double, count: Int, timeOffsets: DoubleArray) {
        // Each half period of the sound moves the pattern by what it falls short of the
        // reference's half period, 0.5 / frequency, in reference periods.
        var shift = 0.0
        var duration = 0.0
        for (i in 0 until min(count, timeOffsets.size)) {
            shift += 0.5 - timeOffsets[i] * frequency
            duration += timeOffsets[i]
        }
        // Without a sound the pattern stops where it is.
        speed = if (frequency > 0 && duration > 0) shift / duration else 0.0
    }

    fun update(frequency: Double, count: Int, timeOffsets: DoubleArray) = updatePattern(frequency, count, timeOffsets)

    /** Stops the animation. */
    fun onPause() {
        running = false
        removeCallbacks(frameTask)
    }

    /** Moves the pattern every frame until [onPause]. */
    fun onResume() {
        if (running) return
        running = true
        lastFrameMillis = SystemClock.uptimeMillis()
        postDelayed(frameTask, FRAME_MILLIS)
    }

    private fun onFrame() {
        if (!running) return
        val now = SystemClock.uptimeMillis()
        // A still pattern is not redrawn.
        if (speed != 0.0) {
            phase += speed * (now - lastFrameMillis) / 1000
            invalidate()
        }
        lastFrameMillis = now
        // A handler loop rather than vsync callbacks, like IndicatorView's updates.
        postDelayed(frameTask, FRAME_MILLIS)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val dim = StrobeShapePaths.measureDimensions(this, shape, widthMeasureSpec, heightMeasureSpec)
        setMeasuredDimension(dim[0], dim[1])
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val fraction = (phase - floor(phase)).toFloat()
        if (shape == StrobeShapes.Shape.CIRCLE) drawSectors(canvas, fraction) else drawStripes(canvas, fraction)
    }

    /** Rows of stripes, each row half a period on from the one above. */
    private fun drawStripes(canvas: Canvas, fraction: Float) {
        val w = width.toFloat()
        val h = height.toFloat()
        canvas.drawRect(0f, 0f, w, h, backgroundPaint)
        val period = w / STRIPES
        val rowHeight = h / ROWS
        for (row in 0 until ROWS) {
            val top = row * rowHeight
            var x = (fraction + 0.5f * (row % 2) - 2) * period
            while (x < w) {
                canvas.drawRect(x, top, x + period / 2, top + rowHeight, stripePaint)
                x += period
            }
        }
    }

    /** Rings of sectors, each ring half a period on from the one outside it. */
    private fun drawSectors(canvas: Canvas, fraction: Float) {
        val cx = width / 2f
        val cy = height / 2f
        val radius = min(width, height) / 2f
        val period = 360f / STRIPES
        for (ring in 0 until ROWS) {
            val r = radius * (ROWS - ring) / ROWS
            canvas.drawCircle(cx, cy, r, backgroundPaint)
            val start = (fraction + 0.5f * (ring % 2)) * period
            for (i in 0 until STRIPES) {
                canvas.drawArc(cx - r, cy - r, cx + r, cy + r, start + i * period, period / 2, true, stripePaint)
            }
        }
        canvas.drawCircle(cx, cy, radius / ROWS / 2, stripePaint)
    }

    companion object {
        private const val FRAME_MILLIS = 16L

        /** Stripe periods across the square and sector periods around the circle. */
        private const val STRIPES = 8

        /** Rows of the square and rings of the circle. */
        private const val ROWS = 4
    }
}
