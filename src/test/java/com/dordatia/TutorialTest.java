/*
 * Walks the coachmark tutorial over MainActivity's pages. start grants the microphone permission,
 * optionally writes preferences that pose as an earlier install, and builds the activity.
 * openTutorial jumps to a ViewPager page and fires the drawer's Tutorial item, and clicking the
 * helpNextOrFinish button steps through the coachmarks. The coachmark's content is found as the
 * grandparent of that button, and its first child holds the text. Every action is followed by an
 * idle of the main looper, so the views that are checked have already been updated.
 */
package com.dordatia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.graphics.Rect;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dordatia.strobe.R;
import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class TutorialTest {

    /**
     * Set by start and read by every helper, so start must run first in each test.
     */
    private MainActivity activity;

    private void start(boolean firstInstall) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // Writing 104 to both version codes makes this a later start, so no coachmark is up once
        // the activity is built. The drawer test's first assertNull relies on this.
        if (!firstInstall) {
            PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                    .putInt(MainActivity.PREF_VERSION_CODE, 104).putInt(MainActivity.PREF_UPDATE_CODE, 104).commit();
        }
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Picks the drawer's Tutorial item on the given page. */
    private void openTutorial(int page) {
        activity.viewPager.setCurrentItem(page, false);
        idle();
        ((NavigationView) activity.findViewById(R.id.navigation)).getMenu().performIdentifierAction(R.id.tutorial, 0);
        idle();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    /** The content of the coachmark on screen, or null when none is. */
    private ViewGroup content() {
        View next = activity.findViewById(R.id.helpNextOrFinish);
        // Returns null when no coachmark is shown, because the button then cannot be found.
        return next == null ? null : (ViewGroup) next.getParent().getParent();
    }

    private String coachmarkText() {
        return content() == null ? null : ((TextView) content().getChildAt(0)).getText().toString();
    }

    private String buttonText() {
        return ((TextView) activity.findViewById(R.id.helpNextOrFinish)).getText().toString();
    }

    /**
     * Window coordinates, so that views under different parents can be compared edge to edge.
     */
    private static Rect bounds(View view) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        return new Rect(at[0], at[1], at[0] + view.getWidth(), at[1] + view.getHeight());
    }

    @Test
    public void drawerTutorialWalksTheStepsOfEachPageBesideTheirAnchors() {
        start(false);
        // For each page, pairs of a coachmark string and the id of the view it points at, listed
        // in the order the tutorial shows them.
        int[][][] pages = {
                {{R.string.coachmark_metronome, R.id.tempoLayout}, {R.string.coachmark_metronome_tap, R.id.buttonTap},
                        {R.string.coachmark_metronome_startstop, R.id.startStop},
                        {R.string.coachmark_metronome_chromatic, R.id.indicatorView}},
                {{R.string.coachmark_chromatic, R.id.indicatorView}, {R.string.coachmark_strobe, R.id.strobeLayout},
                        {R.string.coachmark_by_ear, R.id.stringButtons}},
                {{R.string.coachmark_manual_buttons, R.id.manualButtons},
                        {R.string.coachmark_manual_strobe, R.id.strobeLayout}}};
        for (int page = 0; page < pages.length; page++) {
            assertNull(coachmarkText());
            openTutorial(page);
            // The page's fragment is looked up by the tag "f" plus its index.
            View screen = activity.getSupportFragmentManager().findFragmentByTag("f" + page).requireView();
            for (int step = 0; step < pages[page].length; step++) {
                assertEquals(activity.getString(pages[page][step][0]), coachmarkText());
                Rect anchor = bounds(screen.findViewById(pages[page][step][1]));
                Rect beside = bounds(content());
                // Over the whole activity, with the content right above or below the anchor
                assertTrue(bounds((View) content().getParent()).contains(bounds(activity.findViewById(R.id.mainActivityLayout))));
                // The content sits right under the anchor or right above it, with edges touching
                // exactly.
                assertTrue(page + "/" + step + " " + anchor + " " + beside,
                        beside.top == anchor.bottom || beside.bottom == anchor.top);
                // Every step but the last offers Next; the last offers Finish. Clicking Finish
                // closes the tutorial, which the assertNull after the loop checks.
                boolean last = step == pages[page].length - 1;
                assertEquals(activity.getString(last ? R.string.tutorial_finish : R.string.tutorial_next), buttonText());
                click(R.id.helpNextOrFinish);
            }
            assertNull(coachmarkText());
        }
    }

    @Test
    public void firstInstallShowsTheTutorialUnderTheUpgradeDialog() {
        // On a first install the tutorial starts at the chromatic step, with the upgrade dialog
        // showing on top of it.
        start(true);
        assertEquals(activity.getString(R.string.coachmark_chromatic), coachmarkText());
        Dialog upgrade = ShadowDialog.getLatestDialog();
        assertTrue(upgrade.isShowing());
        // Choosing a tuning without strings there leaves the strobe as the last step
        ArrayList<View> found = new ArrayList<>();
        // Finds the chromatic instrument in the upgrade dialog by its text and taps it. The dialog
        // then closes. After one Next, the strobe step comes up already showing Finish.
        upgrade.getWindow().getDecorView().findViewsWithText(found,
                activity.getString(R.string.instrument_chromatic), View.FIND_VIEWS_WITH_TEXT);
        found.get(0).performClick();
        idle();
        assertFalse(upgrade.isShowing());
        click(R.id.helpNextOrFinish);
        assertEquals(activity.getString(R.string.coachmark_strobe), coachmarkText());
        assertEquals(activity.getString(R.string.tutorial_finish), buttonText());
    }

    @Test
    public void learnMoreOpensTheHelpOfTheStepShown() {
        start(false);
        // On page 1, one Next reaches the strobe step. Learn more then opens a help dialog titled
        // with the strobe label.
        openTutorial(1);
        click(R.id.helpNextOrFinish);
        click(R.id.helpLearnMore);
        Dialog help = ShadowDialog.getLatestDialog();
        assertTrue(help.isShowing());
        assertEquals(activity.getString(R.string.label_strobe),
                ((TextView) help.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        assertTrue(((TextView) help.findViewById(R.id.helpTextView)).getText().toString()
                .contains("stands still when it is in tune"));
    }

    @Test
    public void backHidesTheTutorial() {
        start(false);
        openTutorial(0);
        // A full back press, down and then up, closes the coachmark and does not finish the
        // activity.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        idle();
        assertNull(coachmarkText());
        assertFalse(activity.isFinishing());
    }
}
