/*
 * Tests StrobePatternView on its own inside a bare Activity, along with the measuring and path
 * helpers of StrobeShapePaths. updatePattern takes a reference frequency, a count and an array of
 * durations in seconds. secondOf advances the main looper by one second and returns how far the
 * phase moved. The cases show that the view moves only after onResume and before onPause, with a
 * nonzero reference and a nonzero count. They also show that its speed per second is the heard
 * frequency minus the reference.
 */
package com.dordatia;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Path;
import android.graphics.RectF;
import android.os.Looper;
import android.view.View;

import com.dordatia.view.strobe.StrobePatternView;
import com.dordatia.view.strobe.StrobeShapes;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import app.strobe.StrobeShapePaths;

/** The pattern's direction and speed, and the outlines of the strobe's shapes. */
@RunWith(RobolectricTestRunner.class)
public class StrobePatternTest {

    /**
     * Setting the view as the activity's content attaches it to a window, so it is laid out and
     * receives frames. The attributes are null.
     */
    private static StrobePatternView attached() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        StrobePatternView pattern = new StrobePatternView(activity, null);
        activity.setContentView(pattern);
        return pattern;
    }

    /** Phase moved over one second of frames. */
    private static double secondOf(StrobePatternView pattern) {
        double before = pattern.getPhase();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return pattern.getPhase() - before;
    }

    @Test
    public void patternMovesAtTheSoundsOffsetFromTheReference() {
        StrobePatternView pattern = attached();
        pattern.onResume();
        // Uneven halves of one 442 Hz period, then an entry past count that must not count.
        pattern.updatePattern(440, 2, new double[] {0.6 / 442, 0.4 / 442, 1});
        // The first two entries add up to 1/442 s, one period at 442 Hz. That is 2 above 440, and
        // the third entry has no effect.
        assertEquals(2, secondOf(pattern), 0.05);
        pattern.updatePattern(440, 4, new double[] {0.5 / 435, 0.5 / 435, 0.5 / 435, 0.5 / 435});
        // Four halves of 1/435 s make two periods at 435 Hz. That is 5 below 440, so the phase
        // runs backwards.
        assertEquals(-5, secondOf(pattern), 0.1);
        // An octave up the same cents are twice the hertz.
        pattern.updatePattern(880, 2, new double[] {0.5 / 884, 0.5 / 884});
        assertEquals(4, secondOf(pattern), 0.1);
    }

    @Test
    public void patternStandsWithoutSoundAndWhilePaused() {
        StrobePatternView pattern = attached();
        // The view has not been resumed yet, so it stays exactly still even while it hears 450 Hz.
        pattern.updatePattern(440, 2, new double[] {0.5 / 450, 0.5 / 450});
        assertEquals(0, secondOf(pattern), 0);
        pattern.onResume();
        pattern.onPause();
        assertEquals(0, secondOf(pattern), 0);
        pattern.onResume();
        // A reference of 0, and then a count of 0 with an empty array, both leave the pattern
        // still.
        pattern.updatePattern(0, 2, new double[] {0.5 / 450, 0.5 / 450});
        assertEquals(0, secondOf(pattern), 0);
        pattern.updatePattern(440, 0, new double[0]);
        assertEquals(0, secondOf(pattern), 0);
    }

    @Test
    public void circleFitsTheShorterSideAndSquareFillsTheSpace() {
        StrobePatternView view = attached();
        // A width of exactly 400 and a height of at most 300. The circle fits the shorter side,
        // giving 300 by 300, while the square takes 400 by 300.
        int width = View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY);
        int height = View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.AT_MOST);
        assertArrayEquals(new int[] {300, 300},
                StrobeShapePaths.INSTANCE.measureDimensions(view, StrobeShapes.Shape.CIRCLE, width, height));
        assertArrayEquals(new int[] {400, 300},
                StrobeShapePaths.INSTANCE.measureDimensions(view, StrobeShapes.Shape.SQUARE, width, height));

        RectF bounds = new RectF(0, 0, 400, 300);
        // In 400 by 300 bounds, the mask is the centred 300-pixel square, from 50 to 350. The
        // border, inset by 10, spans 60–340 by 10–290.
        assertEquals(new RectF(50, 0, 350, 300), outline(StrobeShapePaths.INSTANCE.maskPath(bounds)));
        assertEquals(new RectF(60, 10, 340, 290), outline(StrobeShapePaths.INSTANCE.borderPath(bounds, 10)));
    }

    private static RectF outline(Path path) {
        RectF bounds = new RectF();
        // With exact set to true, the bounds follow the curves themselves rather than their
        // control points.
        path.computeBounds(bounds, true);
        return bounds;
    }
}
