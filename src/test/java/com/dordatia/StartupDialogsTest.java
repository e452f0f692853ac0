/*
 * Drives the dialogs MainActivity shows at start under Robolectric. Each test builds the activity
 * through SettingsActivityTest.main(), then uses laterStart to rewrite the default shared
 * preferences so they pose as a later start, and calls showStartupDialogs directly. Dialogs are
 * looked up by fragment tag after the main looper is idled, and every button click idles the
 * looper again so the listeners and dismissals run before the asserts. The preferences carry over
 * from one call to the next within a test, so the order of writes and calls matters. The purchase
 * flag is static, so the @After resets it.
 */
package com.dordatia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.preference.PreferenceManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import app.audio.Tuning;
import billing.StoreBilling;

/** The dialogs MainActivity shows on its own at start, and their buttons. */
@RunWith(RobolectricTestRunner.class)
public class StartupDialogsTest {

    /**
     * The default shared preferences of the Robolectric application, the same store that
     * showStartupDialogs receives and writes back to.
     */
    private static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    /**
     * Idles first so that pending fragment transactions are committed. The result is null when no
     * fragment carries the tag, which lets assertNull prove that a dialog was closed or never
     * shown.
     */
    static AlertDialog dialog(MainActivity activity, String tag) {
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment fragment = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
        return fragment == null ? null : (AlertDialog) fragment.getDialog();
    }

    /**
     * Idles after the click so the button's handler, and anything it posts, has run before the
     * caller checks toasts, intents or preferences.
     */
    static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A later start: installed before, last asked minutes ago, this many starts so far. */
    private static void laterStart(int starts, long minutes) {
        // Both codes set to 104 mean neither the first-install path nor the update path runs. The
        // check time is stored in seconds: with 120 minutes it is now minus 7200. A negative count
        // of minutes puts the check time in the future. commit() is synchronous, so the next read
        // already sees these values.
        prefs().edit().putInt(MainActivity.PREF_VERSION_CODE, 104).putInt(MainActivity.PREF_UPDATE_CODE, 104)
                .putInt(MainActivity.PREF_NUMBER_OF_STARTS, starts)
                .putLong(MainActivity.PREF_RATING_LAST_CHECK_TIME, System.currentTimeMillis() / 1000 - 60 * minutes)
                .commit();
    }

    /**
     * Two hours, which is past the hour that startsAreCountedAtMostOnceAnHour shows a start must
     * wait before it is counted.
     */
    private static void laterStart(int starts) {
        laterStart(starts, 120);
    }

    /**
     * StoreBilling's purchased flag outlives the test, so it is cleared after each test.
     */
    @After
    public void unpaid() {
        StoreBilling.setPurchasedForTest(false);
    }

    @Test
    public void firstStartOffersTheInstrumentsAndTheUpgrade() {
        // A fresh install. After setup the start counter already reads 2.
        MainActivity activity = SettingsActivityTest.main();
        assertEquals(2, prefs().getInt(MainActivity.PREF_NUMBER_OF_STARTS, 0));
        AlertDialog upgrade = dialog(activity, "UpgradeDialog");
        // Tapping an instrument inside the upgrade dialog sets that tuning and closes the dialog.
        // The action bar's subtitle then shows the instrument and the A4 reference.
        SettingsActivityTest.withText(upgrade.getWindow().getDecorView(), "Violin").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("violin", Tuning.Companion.getCurrent().getTuningKey());
        assertEquals("Violin, A4 = 440.0 Hz", activity.getSupportActionBar().getSubtitle().toString());
        assertNull(dialog(activity, "UpgradeDialog"));

        // Opened again by hand. Upgrade starts a purchase that does not complete here, so a toast
        // appears and the user stays free.
        app.dialog.UpgradeDialog.Companion.show(activity.getSupportFragmentManager());
        click(dialog(activity, "UpgradeDialog"), AlertDialog.BUTTON_POSITIVE);
        assertEquals("The upgrade was not completed.", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isPro());
    }

    @Test
    public void startsAreCountedAtMostOnceAnHour() {
        MainActivity activity = SettingsActivityTest.main();
        // A check 59 minutes ago leaves the counter at 3. One at 61 minutes raises it to 4.
        laterStart(3, 59);
        activity.showStartupDialogs(prefs());
        assertEquals(3, prefs().getInt(MainActivity.PREF_NUMBER_OF_STARTS, 0));
        laterStart(3, 61);
        activity.showStartupDialogs(prefs());
        assertEquals(4, prefs().getInt(MainActivity.PREF_NUMBER_OF_STARTS, 0));
        // A check time ahead of the clock (the clock was set back) does not block.
        laterStart(4, -10);
        activity.showStartupDialogs(prefs());
        assertEquals(5, prefs().getInt(MainActivity.PREF_NUMBER_OF_STARTS, 0));
    }

    @Test
    public void updateFromAnOldVersionPullsTheCounterBackAndAsksFreeUsersToTranslate() {
        MainActivity activity = SettingsActivityTest.main();
        laterStart(12);
        // An update code of 0x39 is below the installed 104, so it is taken as an update from an
        // old version. The counter is pulled back from 12 to 6, and the code is rewritten to 104.
        prefs().edit().putInt(MainActivity.PREF_UPDATE_CODE, 0x39).commit();
        activity.showStartupDialogs(prefs());
        assertEquals(6, prefs().getInt(MainActivity.PREF_NUMBER_OF_STARTS, 0));
        assertEquals(104, prefs().getInt(MainActivity.PREF_UPDATE_CODE, 0));
        AlertDialog translate = dialog(activity, "TranslateDialog");
        // For a free user, the translate dialog's negative button offers the upgrade, and its
        // neutral button is also visible.
        assertEquals("Upgrade", translate.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        assertTrue(translate.getButton(AlertDialog.BUTTON_NEUTRAL).isShown());

        StoreBilling.setPurchasedForTest(true);
        // Once paid, another update from an older code (0x62, still below 104) brings up the
        // ProDialog.
        prefs().edit().putInt(MainActivity.PREF_UPDATE_CODE, 0x62).commit();
        activity.showStartupDialogs(prefs());
        assertNotNull(dialog(activity, "ProDialog"));
    }

    @Test
    public void ratingIsAskedOnTheFifthStartAndRateOpensTheStore() {
        MainActivity activity = SettingsActivityTest.main();
        // Five starts so far and two hours since the last check bring up the rating prompt.
        laterStart(5);
        activity.showStartupDialogs(prefs());
        AlertDialog rating = dialog(activity, "RatingDialogFragment");
        click(rating, AlertDialog.BUTTON_POSITIVE);
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals("market://details?id=com.dordatia.strobe", store.getDataString());
        // getBoolean falls back to true here, so the assert holds whether Rate left the flag at
        // true or never wrote it. Either way, Rate does not turn the prompts off.
        assertTrue(prefs().getBoolean(MainActivity.PREF_ASK_FOR_RATING, true));

        // Pro users also get Never, which ends the prompts.
        StoreBilling.setPurchasedForTest(true);
        // The prompt comes back at 15 starts. Its neutral Never button writes false, and at 25
        // starts no rating dialog appears.
        laterStart(15);
        activity.showStartupDialogs(prefs());
        click(dialog(activity, "RatingDialogFragment"), AlertDialog.BUTTON_NEUTRAL);
        assertFalse(prefs().getBoolean(MainActivity.PREF_ASK_FOR_RATING, true));
        laterStart(25);
        activity.showStartupDialogs(prefs());
        assertNull(dialog(activity, "RatingDialogFragment"));
    }

    /**
     * The "ja" qualifier runs the activity under a Japanese locale, which the app treats as
     * untranslated.
     */
    @Test
    @Config(qualifiers = "ja")
    public void untranslatedLocaleIsAskedToTranslateOnTheSeventhStart() {
        MainActivity activity = SettingsActivityTest.main();
        laterStart(7);
        activity.showStartupDialogs(prefs());
        AlertDialog translate = dialog(activity, "TranslateDialog");
        // The positive button opens a mailto intent, which is caught as the next started activity.
        click(translate, AlertDialog.BUTTON_POSITIVE);
        Intent mail = shadowOf(activity).getNextStartedActivity();
        assertEquals("mailto:feedback@tuner.example", mail.getDataString());

        // At 17 starts the prompt returns. Its neutral button turns the flag off, so at 27 starts
        // there is none.
        laterStart(17);
        activity.showStartupDialogs(prefs());
        click(dialog(activity, "TranslateDialog"), AlertDialog.BUTTON_NEUTRAL);
        assertFalse(prefs().getBoolean(MainActivity.PREF_ASK_FOR_TRANSLATING, true));
        laterStart(27);
        activity.showStartupDialogs(prefs());
        assertNull(dialog(activity, "TranslateDialog"));
    }
}
