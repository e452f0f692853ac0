package com.dordatia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;

import com.dordatia.strobe.R;
import com.dordatia.view.frequency.FrequencyView;
import com.dordatia.view.strobe.StrobePatternMaskView;
import com.dordatia.view.strobe.StrobePatternView;
import com.dordatia.view.strobe.StrobeShapes;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.time.Duration;
import java.util.Arrays;

import app.html.AppSettings;
import app.strobe.AutoFragment;
import app.strobe.StrobeFragment;

/** The strobe pages run from MainActivity's start, fed through its onPitchDetected. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StrobePageTest {

    private static final int STRIPE = 0xFFE65100;

    private MainActivity start() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static View page(MainActivity activity, Class<? extends Fragment> type) {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) return fragment.requireView();
        }
        throw new AssertionError(type + " is not shown");
    }

    /** The engine's hand-on for a tone: its half-period durations over about 50 ms. */
    private static void hear(MainActivity activity, double frequency) throws Exception {
        double[] halfPeriods = new double[(int) (frequency / 10)];
        Arrays.fill(halfPeriods, 0.5 / frequency);
        activity.onPitchDetected(frequency, halfPeriods.length, halfPeriods);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** How far the pattern moves over a few frames. */
    private static double drift(StrobePatternView pattern) {
        double before = pattern.getPhase();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        return pattern.getPhase() - before;
    }

    private static Bitmap screenshot(View view) {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    private static boolean shows(Bitmap bitmap, int color) {
        for (int y = 0; y < bitmap.getHeight(); y += 4) {
            for (int x = 0; x < bitmap.getWidth(); x += 4) {
                if (bitmap.getPixel(x, y) == color) return true;
            }
        }
        return false;
    }

    @Test
    public void strobeStandsStillInTuneAndDriftsBothWaysOff() throws Exception {
        MainActivity activity = start();
        View page = page(activity, AutoFragment.class);
        StrobePatternView pattern = page.findViewById(R.id.strobePatternView);
        View strobe = page.findViewById(R.id.strobeLayout);

        hear(activity, 440);
        Bitmap before = screenshot(strobe);
        assertEquals(0, drift(pattern), 0);
        assertTrue(shows(before, STRIPE));
        assertTrue(before.sameAs(screenshot(strobe)));

        hear(activity, 442);
        assertEquals(0.4, drift(pattern), 0.05);
        assertFalse(before.sameAs(screenshot(strobe)));

        hear(activity, 438);
        assertEquals(-0.4, drift(pattern), 0.05);
    }

    @Test
    public void maskTapHidesTheStrobeForGood() {
        MainActivity activity = start();
        page(activity, AutoFragment.class).findViewById(R.id.strobePatternMask).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        View visibility = page(activity, AutoFragment.class).findViewById(R.id.strobeVisibility);
        assertEquals(View.GONE, visibility.getVisibility());
        assertFalse(shows(screenshot(page(activity, AutoFragment.class).findViewById(R.id.strobeLayout)), STRIPE));
        assertFalse(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("pref_strobe_visibility", true));

        MainActivity again = start();
        View mask = page(again, AutoFragment.class).findViewById(R.id.strobePatternMask);
        visibility = page(again, AutoFragment.class).findViewById(R.id.strobeVisibility);
        assertEquals(View.GONE, visibility.getVisibility());
        mask.performClick();
        assertEquals(View.VISIBLE, visibility.getVisibility());
        assertFalse(AppSettings.INSTANCE.isStrobeHidden(again));
    }

    @Test
    public void manualPageRunsThePatternAgainstTheChosenNote() throws Exception {
        MainActivity activity = start();
        activity.viewPager.setCurrentItem(2, false);
        shadowOf(Looper.getMainLooper()).idle();
        View page = page(activity, StrobeFragment.class);
        TextView label = page.findViewById(R.id.textViewStrobeTone);
        assertEquals("A4", label.getText().toString());
        assertEquals("E", ((TextView) page.findViewById(R.id.buttonE)).getText().toString());

        page.findViewById(R.id.buttonE).performClick();
        assertEquals("E4", label.getText().toString());
        page.findViewById(R.id.buttonHalftoneIncrease).performClick();
        page.findViewById(R.id.buttonOctaveIncrease).performClick();
        assertEquals("F5", label.getText().toString());
        page.findViewById(R.id.buttonOctaveDecrease).performClick();
        page.findViewById(R.id.buttonHalftoneDecrease).performClick();
        page.findViewById(R.id.buttonHalftoneDecrease).performClick();
        assertEquals("D#4", label.getText().toString());

        StrobePatternView pattern = page.findViewById(R.id.strobePatternView);
        hear(activity, 440 * Math.pow(2, -6 / 12.0));
        assertEquals(0, drift(pattern), 1e-9);
        // In tune with A4, which the strobe page would hold still, is far sharp of D#4.
        hear(activity, 440);
        assertTrue(drift(pattern) > 20);
    }

    @Test
    public void indicatorShowsTheReadingAndATapTogglesItsUnitForGood() throws Exception {
        MainActivity activity = start();
        FrequencyView indicator = page(activity, AutoFragment.class).findViewById(R.id.indicatorView);
        hear(activity, 442);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals("+7.9 c", indicator.noteLabel);
        assertTrue(Arrays.asList(indicator.labels).contains("A"));
        assertTrue(indicator.linePointCount > 0);

        indicator.performClick();
        assertEquals("442.0 Hz", indicator.noteLabel);

        MainActivity again = start();
        FrequencyView next = page(again, AutoFragment.class).findViewById(R.id.indicatorView);
        assertEquals(AppSettings.Unit.HERTZ, next.frequencyUnit);
    }

    @Test
    @Config(qualifiers = "w300dp-h300dp-round-watch-xhdpi")
    public void roundWatchShowsTheStrobeAsACircle() throws Exception {
        MainActivity activity = start();
        View page = page(activity, AutoFragment.class);
        StrobePatternView pattern = page.findViewById(R.id.strobePatternView);
        StrobePatternMaskView mask = page.findViewById(R.id.strobePatternMask);
        assertEquals(StrobeShapes.Shape.CIRCLE, pattern.getShape());
        assertEquals(StrobeShapes.Shape.CIRCLE, mask.getStrobeType());
        assertEquals(pattern.getWidth(), pattern.getHeight());

        Bitmap strobe = screenshot(page.findViewById(R.id.strobeLayout));
        int backdrop = 0xFFFAFAFA;
        int left = pattern.getLeft();
        int top = pattern.getTop();
        int side = pattern.getWidth();
        // The pattern's corner lies outside the circle; a ring around the middle lies inside.
        assertEquals(backdrop, strobe.getPixel(left + 2, top + 2));
        Bitmap ring = Bitmap.createBitmap(strobe, left + side / 4, top + side / 4, side / 2, side / 2);
        assertTrue(shows(ring, STRIPE));
    }
}
