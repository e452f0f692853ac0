/*
 * Checks with Robolectric that the main screen's drawer and options menu open the right activities
 * and dialogs, and that menu items show or hide with purchase state, pager page and orientation.
 * It also covers the concert pitch, feedback, microphone permission, help and about screens. Most
 * tests start from SettingsActivityTest.main, which grants the microphone permission, builds
 * MainActivity and idles the main looper. StoreBilling.setPurchasedForTest switches between the
 * free and pro versions, and the After method puts it back to free after every test.
 * Microphone.play sets the tone AudioRecord hears before the activity is built, and dialogs are
 * found by fragment tag through StartupDialogsTest.dialog and pressed with click.
 */
package com.dordatia;

import static com.dordatia.StartupDialogsTest.click;
import static com.dordatia.StartupDialogsTest.dialog;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.appcompat.app.AlertDialog;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.navigation.NavigationView;
import com.dordatia.strobe.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;

import app.dialog.HelpDialogFragment;
import app.html.AppSettings;
import billing.StoreBilling;
import recording.RecordingExporter;

@RunWith(RobolectricTestRunner.class)
public class MenuAndDialogsTest {

    /**
     * Puts the purchase flag back to free after each test, so tests that switch to pro do not
     * change what the free-version assertions see.
     */
    @After
    public void unpaid() {
        StoreBilling.setPurchasedForTest(false);
    }

    /**
     * Menu.findItem returns null for an id the menu lacks, so a wrong id fails here with a
     * NullPointerException rather than a false assertion.
     */
    private static boolean visible(Menu menu, int id) {
        return menu.findItem(id).isVisible();
    }

    @Test
    public void drawerItemsDoWhatTheySay() {
        MainActivity activity = SettingsActivityTest.main();
        NavigationView navigation = activity.findViewById(R.id.navigation);
        // The settings item goes through the navigation menu's own selection path, while the later
        // items are handed straight to onOptionsItemSelected as a RoboMenuItem carrying only the
        // id.
        navigation.getMenu().performIdentifierAction(R.id.settings, 0);
        // getNextStartedActivity removes the intent it returns, so each check sees only the
        // activity started by the item just before it.
        assertEquals(SettingsActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.about));
        assertEquals(AboutActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.tuner_type_metronome));
        // The page switch is checked at once, but the saved tuner type is asserted only after
        // idle() has run the work posted to the main looper.
        assertEquals(0, ((ViewPager2) activity.findViewById(R.id.mainViewPager)).getCurrentItem());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(AppSettings.TunerType.METRONOME, AppSettings.INSTANCE.getTunerType(activity));
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.feedback));
        // Each dialog is looked up by the tag its fragment was shown with.
        assertTrue(dialog(activity, "FeedbackDialogFragment").isShowing());
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.translate));
        assertTrue(dialog(activity, "TranslateDialog").isShowing());
    }

    @Test
    public void menuVisibilityFollowsProPageAndLocale() {
        MainActivity activity = SettingsActivityTest.main();
        Menu menu = ((NavigationView) activity.findViewById(R.id.navigation)).getMenu();
        // Free-version defaults on the first page: upgrade, concert pitch and tutorial shown;
        // manual tuner type and translate hidden.
        assertTrue(visible(menu, R.id.upgrade));
        assertFalse(visible(menu, R.id.tuner_type_manual));
        assertFalse(visible(menu, R.id.translate));
        assertTrue(visible(menu, R.id.concert_pitch));
        assertTrue(visible(menu, R.id.tutorial));

        // Neither the purchase flag nor the page change updates the menu here on its own, so
        // updateMenuVisibility is called after both; on page 2 concert pitch is hidden even in
        // pro.
        StoreBilling.setPurchasedForTest(true);
        ((ViewPager2) activity.findViewById(R.id.mainViewPager)).setCurrentItem(2, false);
        activity.updateMenuVisibility(menu);
        assertFalse(visible(menu, R.id.upgrade));
        assertTrue(visible(menu, R.id.tuner_type_manual));
        assertFalse(visible(menu, R.id.concert_pitch));
    }

    /**
     * The "land" qualifier builds the whole activity in a landscape configuration.
     */
    @Test
    @Config(qualifiers = "land")
    public void tutorialIsHiddenInLandscape() {
        MainActivity activity = SettingsActivityTest.main();
        Menu menu = ((NavigationView) activity.findViewById(R.id.navigation)).getMenu();
        assertFalse(visible(menu, R.id.tutorial));
    }

    @Test
    public void concertPitchDialogShowsTheDeviationAndStoresTheAdjustment() {
        // A 442 Hz tone against A4 = 440 Hz is 1200 * log2(442 / 440), about 7.85 cents, which the
        // dialog shows as +7.9 and the stored adjustment must match within 0.05.
        Microphone.play(442.0);
        MainActivity activity = SettingsActivityTest.main();
        activity.showConcertPitchDialog();
        AlertDialog free = activity.concertPitchDialog;
        // In the free version the dialog shows the pro-only note and its positive button reads
        // Upgrade.
        assertEquals(View.VISIBLE, free.findViewById(R.id.onlyProTextView).getVisibility());
        assertEquals("Upgrade", free.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        // The first dialog is dismissed and the looper idled before the next
        // showConcertPitchDialog replaces the concertPitchDialog field.
        free.dismiss();
        shadowOf(Looper.getMainLooper()).idle();

        StoreBilling.setPurchasedForTest(true);
        activity.showConcertPitchDialog();
        AlertDialog pro = activity.concertPitchDialog;
        assertEquals("A4", ((android.widget.Spinner) pro.findViewById(R.id.toneSpinner)).getSelectedItem());
        TextView detected = pro.findViewById(R.id.detectedAdjustmentTextView);
        // Pitch detection is fed at real microphone pace, so waitFor keeps pumping the main looper
        // until the detected text appears, for at most a minute.
        Microphone.waitFor(() -> "Detected deviation: +7.9 cents".contentEquals(detected.getText()));
        assertEquals("Detected deviation: +7.9 cents", detected.getText().toString());
        click(pro, AlertDialog.BUTTON_POSITIVE);
        assertEquals(7.85, AppSettings.INSTANCE.getA4Adjustment(activity), 0.05);
        // The subtitle carries the adjusted pitch: 440 Hz raised by about 7.85 cents is about
        // 442.0 Hz, with the adjustment shown in whole cents.
        assertEquals("Guitar, A4 = 442.0 Hz (+7c)", activity.getSupportActionBar().getSubtitle().toString());

        activity.showConcertPitchDialog();
        // The neutral button sets the adjustment back to exactly zero.
        click(activity.concertPitchDialog, AlertDialog.BUTTON_NEUTRAL);
        assertEquals(0.0, AppSettings.INSTANCE.getA4Adjustment(activity), 0.0);
    }

    @Test
    public void feedbackSendsTheRecordingsAndCancelDeletesThem() throws Exception {
        // A steady 440 Hz tone gives the feedback recorder something to capture.
        Microphone.play(440);
        MainActivity activity = SettingsActivityTest.main();
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.feedback));
        AlertDialog feedback = dialog(activity, "FeedbackDialogFragment");
        ToggleButton record = feedback.findViewById(R.id.toggleRecording);
        // Recording is toggled on, the microphone is made to deliver 300 ms more sound, and it is
        // toggled off, giving exactly one recorded sample.
        record.performClick();
        Microphone.listen(300);
        record.performClick();
        assertEquals("Recorded samples: 1", ((TextView) feedback.findViewById(R.id.numberOfSamples)).getText().toString());
        ((TextView) feedback.findViewById(R.id.feedbackInput)).setText("The strobe is great");
        click(feedback, AlertDialog.BUTTON_POSITIVE);
        // The started intent carries the mail intent in its EXTRA_INTENT extra, as a chooser
        // intent does.
        Intent mail = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, mail.getAction());
        // The body holds the instrument details and ends with the text typed into the dialog plus
        // a newline.
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("Instrument: Guitar (6 strings)"));
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).endsWith("The strobe is great\n"));
        ArrayList<Uri> attachments = mail.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(1, attachments.size());
        // The recording is attached as a content URI under the app's file provider authority.
        assertEquals("com.dordatia.strobe.fileprovider", attachments.get(0).getAuthority());

        // A second feedback dialog is cancelled; afterwards no file with the recording prefix is
        // left.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.feedback));
        click(dialog(activity, "FeedbackDialogFragment"), AlertDialog.BUTTON_NEGATIVE);
        assertEquals(0, RecordingExporter.INSTANCE.countRecordings(activity, "dordatia-recording-"));
    }

    @Test
    public void deniedMicrophoneExplainsAndAsksAgainOrCloses() {
        // Built without granting RECORD_AUDIO, unlike main(), so setup requests the permission.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowActivity shadow = shadowOf(activity);
        assertEquals(Manifest.permission.RECORD_AUDIO, shadow.getLastRequestedPermission().requestedPermissions[0]);
        // A denied result for request code 1 brings up the explanation dialog.
        activity.onRequestPermissionsResult(1, new String[] {Manifest.permission.RECORD_AUDIO},
                new int[] {PackageManager.PERMISSION_DENIED});
        AlertDialog explanation = dialog(activity, "PermissionsDialogFragment");
        // The request object is kept so a new request for the same permission can be told apart by
        // identity.
        ShadowActivity.PermissionsRequest first = shadow.getLastRequestedPermission();
        click(explanation, AlertDialog.BUTTON_POSITIVE);
        assertNotSame(first, shadow.getLastRequestedPermission());
        assertFalse(activity.isFinishing());

        // An empty results array also counts as not granted and shows the dialog again; its
        // negative button finishes the activity.
        activity.onRequestPermissionsResult(1, new String[] {Manifest.permission.RECORD_AUDIO}, new int[0]);
        click(dialog(activity, "PermissionsDialogFragment"), AlertDialog.BUTTON_NEGATIVE);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void helpDialogShowsTheHtmlTextWithItsPictures() {
        MainActivity activity = SettingsActivityTest.main();
        // The dialog takes a string resource for its title and a raw HTML resource for its body.
        HelpDialogFragment.show(activity.getSupportFragmentManager(), R.string.label_strobe, R.raw.help_strobe);
        AlertDialog help = dialog(activity, "HelpDialogFragment");
        CharSequence text = ((TextView) help.findViewById(R.id.helpTextView)).getText();
        // The first non-blank line of the rendered text is the title.
        assertEquals("Strobe", text.toString().trim().split("\n")[0]);
        assertTrue(text.toString().contains("stands still when it is in tune"));
        // Each picture in the HTML becomes an ImageSpan in the text, and this help page has three.
        assertEquals(3, ((Spanned) text).getSpans(0, text.length(), ImageSpan.class).length);
    }

    @Test
    public void aboutScreenShowsVersionNewsRatingAndUpgrade() {
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        // The header joins the app name and its version name.
        assertEquals("Strobe Tuner 1.0.4", ((TextView) about.findViewById(R.id.appNameVersion)).getText().toString());
        String news = ((TextView) about.findViewById(R.id.news)).getText().toString();
        assertTrue(news.contains("Concert pitch adjustment and transposition. (pro)"));
        assertTrue(news.contains("The free version offers"));
        about.findViewById(R.id.rateNow).performClick();
        // The rate button opens the store listing through a market URI for this package.
        assertEquals("market://details?id=com.dordatia.strobe", shadowOf(about).getNextStartedActivity().getDataString());
        assertEquals(View.VISIBLE, about.findViewById(R.id.upgradeButton).getVisibility());
        // The licenses item shows a HelpDialogFragment, which is added only once the looper has
        // run the posted fragment transaction.
        about.onOptionsItemSelected(new RoboMenuItem(R.id.licenses));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(about.getSupportFragmentManager().findFragmentByTag("HelpDialogFragment").isAdded());

        // A fresh AboutActivity is built after the switch to pro; it drops the free-version text
        // and hides the upgrade button.
        StoreBilling.setPurchasedForTest(true);
        AboutActivity pro = Robolectric.buildActivity(AboutActivity.class).setup().get();
        assertFalse(((TextView) pro.findViewById(R.id.news)).getText().toString().contains("The free version offers"));
        assertEquals(View.GONE, pro.findViewById(R.id.upgradeButton).getVisibility());
    }
}
