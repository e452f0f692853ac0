/*
 * Starts MainActivity with the microphone permission granted, has the test Microphone play a tone,
 * and checks what the strobe pages make of it: how far the pattern's phase moves, the stripes
 * drawn, the indicator's labels and the strobe's visibility. drift advances the main looper's
 * clock by 200 ms and reads the phase change. screenshot turns what was drawn into a list of
 * stripe rectangles, so two lists that are equal mean the pattern stood still. Preferences survive
 * a second start() within a test, which is how the "for good" cases are checked on a fresh
 * activity.
 */
package com.dordatia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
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
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowLegacyCanvas;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.html.AppSettings;
import app.strobe.AutoFragment;
import app.strobe.StrobeFragment;

/** The strobe pages run from MainActivity's start, with the microphone hearing a tone. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StrobePageTest {

    /**
     * The paint colour of the pattern's stripes. screenshot keeps only the rectangles drawn with
     * it.
     */
    private static final int STRIPE = 0xFFE65100;

    /**
     * The permission is granted before the activity is built, so setup can start listening. The
     * idle then runs whatever the start posted.
     */
    private MainActivity start() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /**
     * Returns the view of the first fragment of that type among those the activity holds. If there
     * is none, it fails the test with the missing type in the message.
     */
    private static View page(MainActivity activity, Class<? extends Fragment> type) {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) return fragment.requireView();
        }
        throw new AssertionError(type + " is not shown");
    }

    /** The microphone hears the tone until the page has followed it. */
    private static void hear(double frequency) {
        Microphone.play(frequency);
        Microphone.listen(600);
    }

    /** How far the pattern moves over a few frames. */
    private static double drift(StrobePatternView pattern) {
        // idleFor moves the looper's fake clock ahead and runs the frames due in those 200 ms. The
        // result is signed: positive when sharp, negative when flat.
        double before = pattern.getPhase();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        return pattern.getPhase() - before;
    }

    /**
     * The stripes the view draws, as Robolectric records a drawing (its native graphics, which
     * would give pixels, are missing on Linux on Arm): their rectangles in whole pixels.
     */
    private static List<String> screenshot(View view) {
        // The bitmap only gives draw a canvas the size of the view. The rectangles are read from
        // Robolectric's record of the drawing, not from pixels.
        Canvas canvas = new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888));
        view.draw(canvas);
        ShadowLegacyCanvas drawing = Shadow.extract(canvas);
        List<String> stripes = new ArrayList<>();
        // Each stripe is keyed as rounded left, top and right. The bottom is left out of the
        // comparison.
        for (int i = 0; i < drawing.getRectPaintHistoryCount(); i++) {
            ShadowCanvas.RectPaintHistoryEvent rect = drawing.getDrawnRect(i);
            if (rect.paint.getColor() == STRIPE) {
                stripes.add(Math.round(rect.left) + "," + Math.round(rect.top) + "," + Math.round(rect.right));
            }
        }
        return stripes;
    }

    @Test
    public void strobeStandsStillInTuneAndDriftsBothWaysOff() throws Exception {
        MainActivity activity = start();
        View page = page(activity, AutoFragment.class);
        StrobePatternView pattern = page.findViewById(R.id.strobePatternView);
        View strobe = page.findViewById(R.id.strobeLayout);

        // 440 Hz equals the A4 reference, so the phase barely moves (within 0.005), and two
        // screenshots taken 200 ms apart are the same.
        hear(440);
        List<String> before = screenshot(strobe);
        assertEquals(0, drift(pattern), 0.005);
        assertFalse(before.isEmpty());
        assertEquals(before, screenshot(strobe));

        hear(442);
        // 2 Hz sharp gives 2 per second, as in StrobePatternTest, which is 0.4 over 200 ms. At 438
        // Hz it is the same amount the other way.
        assertEquals(0.4, drift(pattern), 0.05);
        assertNotEquals(before, screenshot(strobe));

        hear(438);
        assertEquals(-0.4, drift(pattern), 0.05);
    }

    @Test
    public void demoCodeHoldsThePatternStillWhateverItHears() throws Exception {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        ((TextView) settings.findViewById(R.id.a4FrequencyEdit)).setText("99451315");
        MainActivity activity = start();
        StrobePatternView pattern = page(activity, AutoFragment.class).findViewById(R.id.strobePatternView);
        hear(445);
        assertEquals(0, drift(pattern), 0);
    }

    @Test
    public void maskTapHidesTheStrobeForGood() {
        MainActivity activity = start();
        // Tapping the mask hides the strobe group, leaves no stripes to draw and stores false
        // under pref_strobe_visibility.
        page(activity, AutoFragment.class).findViewById(R.id.strobePatternMask).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        View visibility = page(activity, AutoFragment.class).findViewById(R.id.strobeVisibility);
        assertEquals(View.GONE, visibility.getVisibility());
        assertTrue(screenshot(page(activity, AutoFragment.class).findViewById(R.id.strobeLayout)).isEmpty());
        assertFalse(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("pref_strobe_visibility", true));

        // A new activity reads the stored preference, so it starts hidden. One tap shows the
        // strobe again with no idle in between, and AppSettings no longer reports it hidden.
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
        // Page index 2 holds the manual StrobeFragment. Passing false jumps there without a scroll
        // animation.
        activity.viewPager.setCurrentItem(2, false);
        shadowOf(Looper.getMainLooper()).idle();
        View page = page(activity, StrobeFragment.class);
        TextView label = page.findViewById(R.id.textViewStrobeTone);
        assertEquals("A4", label.getText().toString());
        assertEquals("E", ((TextView) page.findViewById(R.id.buttonE)).getText().toString());

        // E gives E4. A semitone up makes F4 and an octave up F5. An octave down then gives F4,
        // and two semitones down D#4.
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
        // D#4 is six semitones below A4: 440 · 2^(-6/12) ≈ 311.13 Hz.
        double dSharp4 = 440 * Math.pow(2, -6 / 12.0);
        hear(dSharp4);
        assertEquals(0, drift(pattern), 0.005);
        // Ten cents sharp of the chosen note runs the pattern the sharp way.
        hear(dSharp4 * Math.pow(2, 10 / 1200.0));
        // Ten cents above 311.13 Hz is about 1.80 Hz sharp. Over 200 ms that is roughly 0.36 of
        // phase.
        assertEquals(0.36, drift(pattern), 0.05);
    }

    @Test
    public void indicatorShowsTheReadingAndATapTogglesItsUnitForGood() throws Exception {
        MainActivity activity = start();
        FrequencyView indicator = page(activity, AutoFragment.class).findViewById(R.id.indicatorView);
        hear(442);
        // 442 Hz against 440 is 1200 · log2(442/440) ≈ 7.85 cents, which is shown rounded as +7.9
        // c.
        assertEquals("+7.9 c", indicator.readingLabel);
        assertTrue(Arrays.asList(indicator.labels).contains("A"));
        assertTrue(indicator.linePointCount > 0);

        // A tap switches the reading to hertz. The next activity's indicator starts in HERTZ, so
        // the choice is stored.
        indicator.performClick();
        assertEquals("442.0 Hz", indicator.readingLabel);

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

        // Rings of sectors fill the circle; no square stripes are drawn.
        int side = pattern.getWidth();
        Canvas canvas = new Canvas(Bitmap.createBitmap(side, side, Bitmap.Config.ARGB_8888));
        pattern.draw(canvas);
        ShadowLegacyCanvas drawing = Shadow.extract(canvas);
        // No rectangles are recorded. The first circle has a radius of half the side and sits
        // centred across the width; only its x centre is checked.
        assertEquals(0, drawing.getRectPaintHistoryCount());
        ShadowCanvas.CirclePaintHistoryEvent outer = drawing.getDrawnCircle(0);
        assertEquals(side / 2f, outer.radius, 0.5f);
        assertEquals(side / 2f, outer.centerX, 0.5f);
    }
}
