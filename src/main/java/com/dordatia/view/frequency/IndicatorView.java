/*
 * Base for views that follow a measured frequency. The value set through setFrequency or attach is
 * pushed into a five-slot ring on each updateState, and the ring's average is turned into a
 * halftone through Tuning. A Handler loop started by startUpdates calls refreshIfChanged every 10
 * ms, which invalidates only when updateState reports a change; stopUpdates ends it. forceUpdate
 * is shared state: setting it makes the next updateState report a change, and it is cleared only
 * once the view has non-empty bounds. FrequencyView overrides updateState, calls super first and
 * recomputes its geometry only when that returns true.
 */
package com.dordatia.view.frequency;

import android.content.Context;
import android.graphics.Color;
import android.graphics.RectF;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;

import com.dordatia.strobe.R;

import app.audio.Tuning;

import com.dordatia.BaseActivity;

/**
 * Base view for indicators that follow the measured frequency.
 */
public abstract class IndicatorView extends View {

    public static final Companion Companion = new Companion();

    public int borderColor;
    public float borderWidth;
    public int innerColor = Color.WHITE;
    /**
     * Halftone of the averaged frequency, as last accepted by updateState.
     */
    public double halftone;
    /**
     * View area inside the padding, set in onSizeChanged and empty until then.
     */
    public RectF bounds = new RectF();
    /**
     * Set on a size change, a new frequency or attach.
     */
    public boolean forceUpdate;
    public double frequency;
    /**
     * Ring buffer starting at zero, so the average settles only after five updates; 440, 0, 0, 0,
     * 0 averages 88.
     */
    public final double[] frequencySamples = new double[5];
    public int sampleIndex;
    public Handler handler;
    /**
     * Reposts itself every 10 ms on handler until stopUpdates removes it.
     */
    public final java.lang.Runnable updateTask = new Runnable() {

        @Override
        public void run() {
            refreshIfChanged();
            handler.postDelayed(this, 10);
        }

    };

    /**
     * Initializes a new instance of the class.
     *
     * @param context The context.
     * @param attrs   The view attributes.
     */
    public IndicatorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        var style = context.getTheme().obtainStyledAttributes(attrs, R.styleable.IndicatorView, 0, 0);
        borderColor = style.getColor(R.styleable.IndicatorView_indicatorBorderColor, Color.TRANSPARENT);
        borderWidth = style.getDimension(R.styleable.IndicatorView_indicatorBorderWidth, 0);
        innerColor = style.getColor(R.styleable.IndicatorView_indicatorInnerColor, Color.WHITE);
        style.recycle();

        for (int i = 0; i < frequencySamples.length; i++) { frequencySamples[i] = 0; }
    }

    public static final class Companion { }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Subclasses draw inside these bounds, so padding stays empty.
        bounds = new RectF(getPaddingLeft(), getPaddingTop(), w - getPaddingRight(), h - getPaddingBottom());
        forceUpdate = true;
        // Passing true lets subclasses rebuild size-dependent geometry.
        updateState(true);
        invalidate();
    }

    public final double getHalftone() { return halftone; }

    public final boolean getForceUpdate() { return forceUpdate; }

    public final RectF getBounds() { return bounds; }

    public final int getInnerColor() { return innerColor; }

    public final int getBorderColor() { return borderColor; }

    public final float getBorderWidth() { return borderWidth; }

    public final void setHalftone(double value) { halftone = value; }

    public final void setForceUpdate(boolean value) { forceUpdate = value; }

    public final void setBounds(RectF value) {
        bounds = value;
    }

    public final void setInnerColor(int value) { innerColor = value; }

    public final void setBorderColor(int value) { borderColor = value; }

    public final void setBorderWidth(float value) { borderWidth = value; }

    public final double average(double[] array) {
        double sum = 0;
        for (double value : array) { sum += value; }
        // Zero slots count toward the mean, as the divisor is always the array length.
        return sum / array.length;
    }

    /** Frequency averaged over the recent samples. */
    public final double getFrequency() { return average(frequencySamples); }

    public final void setFrequency(double value) {
        // Rejects values below 0.0001 and, because the test is negated, NaN as well.
        if (!(value >= 0.1e-3)) { return; }
        if (frequency == value) { return; }
        forceUpdate = true;
        frequency = value;
    }

    public final boolean refresh() { return updateState(false); }

    public final void stopUpdates() {
        if (handler != null) {
            handler.removeCallbacks(updateTask);
        }
    }

    public final void startUpdates() {
        // new Handler() binds to the looper of the calling thread, so this must run on a thread
        // that has one, such as the UI thread.
        if (handler == null) { handler = new Handler(); }
        handler.post(updateTask);
    }

    public final void refreshIfChanged() {
        if (refresh()) { invalidate(); }
    }

    public void attach(BaseActivity activity) {
        frequency = Tuning.Companion.getInstance().getCurrentFrequency();
        forceUpdate = true;
        refresh();
        invalidate();
    }

    /**
     * Adds the latest frequency to the sample ring and recomputes the halftone.
     *
     * @return Whether the view has to be redrawn.
     */
    public boolean updateState(boolean force) {
        // The halftone change between the old and new averages, not the raw frequency, decides
        // whether to redraw.
        var oldFrequencyState = Tuning.Companion.getInstance().toHalftone(average(frequencySamples));
        // A sample is added on every call, even with an unchanged frequency, so the average
        // converges on it over five calls.
        frequencySamples[sampleIndex++] = frequency;
        if (sampleIndex >= frequencySamples.length) { sampleIndex = 0; }
        var newFrequencyState = Tuning.Companion.getInstance().toHalftone(average(frequencySamples));
        // A shift under 0.0001 halftones counts as none unless forceUpdate is set.
        if (!forceUpdate && Math.abs(newFrequencyState - oldFrequencyState) < 0.1e-3) { return false; }
        halftone = newFrequencyState;
        // Without a size, forceUpdate stays set, so the first update after layout still redraws.
        if (bounds.isEmpty()) { return false; }
        forceUpdate = false;
        return true;
    }

}
