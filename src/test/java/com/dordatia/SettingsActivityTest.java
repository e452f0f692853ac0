/*
 * Tests SettingsActivity through its widgets and checks the results in the default
 * SharedPreferences and in a MainActivity built afterwards. Settings are written to preferences
 * that later activities read, so most tests change a setting first and then build the main screen.
 * main and withText are shared with the other test classes; main grants the microphone permission,
 * builds MainActivity and idles the main looper. The pro version is switched on with
 * StoreBilling.setPurchasedForTest, and the After method switches it off again.
 */
package com.dordatia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceManager;
import androidx.viewpager2.widget.ViewPager2;

import com.dordatia.strobe.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import app.html.AppSettings;
import billing.StoreBilling;
import com.dordatia.view.strobe.StrobePatternView;
import com.dordatia.view.strobe.StrobeShapes;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    /**
     * Tests read raw preference keys from here to see exactly what a widget stored.
     */
    private static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static SettingsActivity settings() {
        return Robolectric.buildActivity(SettingsActivity.class).setup().get();
    }

    static MainActivity main() {
        // Granting first means setup does not request the permission, and the main screen comes up
        // without the permission dialog.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Runs the work the activity posted during setup, so callers get a settled screen.
        idle();
        return activity;
    }

    /**
     * Depth-first search returning the first TextView, buttons included, whose text equals the
     * given string, or null when none matches.
     */
    static View withText(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        // The instanceof test in the loop condition makes a plain view end the search at once.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = withText(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @After
    public void unpaid() {
        StoreBilling.setPurchasedForTest(false);
    }

    @Test
    public void instrumentAndTuningChangeTheMainScreen() {
        SettingsActivity settings = settings();
        // Bass is picked from the instrument table and tuning index 1 from the spinner; idling
        // lets the spinner's listener store "drop_d".
        withText(settings.findViewById(R.id.instrumentsTableLayout), "Bass").performClick();
        ((Spinner) settings.findViewById(R.id.tuningSpinner)).setSelection(1);
        idle();
        assertEquals("bass", prefs().getString("pref_current_instrument", null));
        assertEquals("drop_d", prefs().getString("pref_current_tuning", null));

        MainActivity main = main();
        // The title shows the tuning and the subtitle the instrument and A4 frequency.
        assertEquals("Drop D", main.getSupportActionBar().getTitle().toString());
        assertEquals("Bass, A4 = 440.0 Hz", main.getSupportActionBar().getSubtitle().toString());
        View header = main.<com.google.android.material.navigation.NavigationView>findViewById(R.id.navigation)
                .getHeaderView(0);
        // The drawer header shows the bass picture and hides the guitar one.
        assertEquals(View.VISIBLE, header.findViewById(R.id.navigationHeaderBass).getVisibility());
        assertEquals(View.GONE, header.findViewById(R.id.navigationHeaderGuitar).getVisibility());
    }

    @Test
    public void a4FrequencyStepsAndClamps() {
        SettingsActivity settings = settings();
        EditText edit = settings.findViewById(R.id.a4FrequencyEdit);
        // Steps of +1 and +0.1 give 441.0 and 441.1, and reset returns to 440.0.
        settings.findViewById(R.id.a4FrequencyIncrease).performClick();
        assertEquals("441.0", prefs().getString("pref_a4_frequency", null));
        settings.findViewById(R.id.a4FrequencyIncreaseTenth).performClick();
        assertEquals("441.1", prefs().getString("pref_a4_frequency", null));
        settings.findViewById(R.id.a4FrequencyReset).performClick();
        assertEquals("440.0", prefs().getString("pref_a4_frequency", null));
        // Text typed in the field is handled as it changes: 491 is stored as 490.0, and 500 leaves
        // 440.0 stored.
        edit.setText("491");
        assertEquals("490.0", prefs().getString("pref_a4_frequency", null));
        edit.setText("500");
        assertEquals("440.0", prefs().getString("pref_a4_frequency", null));

        // The demo code switches demo mode and keeps the stored frequency.
        edit.setText("99451315");
        assertTrue(AppSettings.INSTANCE.isReferenceMode(settings));
        assertEquals("440.0", prefs().getString("pref_a4_frequency", null));
        // Typing an ordinary frequency turns demo mode off again.
        edit.setText("442");
        assertFalse(AppSettings.INSTANCE.isReferenceMode(settings));
    }

    @Test
    public void displaySettingsAreStored() {
        SettingsActivity settings = settings();
        // Each click stores its setting at once, with no confirmation step.
        settings.findViewById(R.id.namingSolmization).performClick();
        settings.findViewById(R.id.indicatorHertz).performClick();
        settings.findViewById(R.id.strobeVisibilitySwitch).performClick();
        assertEquals(AppSettings.Notation.SOLMIZATION, AppSettings.INSTANCE.getNotation(settings));
        assertEquals(AppSettings.Unit.HERTZ, AppSettings.INSTANCE.getUnit(settings));
        assertTrue(AppSettings.INSTANCE.isStrobeHidden(settings));
        // The tuning spinner speaks the new naming.
        assertEquals("Standard (Mi La Re Sol Si Mi)",
                ((Spinner) settings.findViewById(R.id.tuningSpinner)).getSelectedItem());
    }

    @Test
    public void freeVersionShowsProLinksAndUpgrade() {
        SettingsActivity settings = settings();
        // In the free version the adjustment label is marked pro, the blue theme is disabled and
        // the upgrade panel shows.
        assertTrue(((TextView) settings.findViewById(R.id.a4AdjustmentTextView)).getText().toString().endsWith("(pro)"));
        assertFalse(settings.findViewById(R.id.colorThemeBlue).isEnabled());
        assertEquals(View.VISIBLE, settings.findViewById(R.id.upgradeLinearLayout).getVisibility());
        // The purchase started by the upgrade button does not complete under test, so a toast
        // reports it and the version stays free.
        settings.findViewById(R.id.upgradeButton).performClick();
        assertEquals("The upgrade was not completed.", ShadowToast.getTextOfLatestToast());
        assertFalse(settings.isPro());
    }

    @Test
    public void proTranspositionAndThemeTakeEffect() {
        StoreBilling.setPurchasedForTest(true);
        SettingsActivity settings = settings();
        ((Spinner) settings.findViewById(R.id.transpositionSpinner)).setSelection(7);
        idle();
        assertEquals(2, AppSettings.INSTANCE.getTransposition(settings));
        settings.findViewById(R.id.strobeShapeRectangular).performClick();
        assertEquals(AppSettings.DisplayStyle.RECTANGULAR, AppSettings.INSTANCE.getDisplayStyle(settings));
        settings.findViewById(R.id.colorThemeBlue).performClick();
        assertEquals(AppSettings.ThemeMode.BLUE, AppSettings.INSTANCE.getThemeMode(settings));

        MainActivity main = main();
        Button first = (Button) ((ViewGroup) main.findViewById(R.id.stringButtons)).getChildAt(0);
        // The lowest guitar string, E2, raised two semitones reads F#2.
        assertEquals("F#2", first.getText().toString());
        // The toolbar's background takes the blue theme color.
        assertEquals(RuntimeEnvironment.getApplication().getColor(R.color.blue),
                ((android.graphics.drawable.ColorDrawable) main.findViewById(R.id.toolbar).getBackground()).getColor());
    }

    @Test
    @Config(qualifiers = "w240dp-h240dp-round-watch-xhdpi")
    public void strobeShapeSwitchesBackAndForthOnARoundWatch() {
        StoreBilling.setPurchasedForTest(true);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        // Each pass goes through the usual lifecycle: main is paused and stopped, settings opens
        // and a shape is clicked, settings is destroyed, and main is restarted and resumed.
        for (int shape : new int[] {R.id.strobeShapeRectangular, R.id.strobeShapeCircular}) {
            main.pause().stop();
            ActivityController<SettingsActivity> settings = Robolectric.buildActivity(SettingsActivity.class).setup();
            settings.get().findViewById(shape).performClick();
            settings.pause().stop().destroy();
            main.restart().resume();
            idle();
            // The circular choice shows as a circle, the rectangular one as a square.
            StrobeShapes.Shape expected = shape == R.id.strobeShapeCircular
                    ? StrobeShapes.Shape.CIRCLE : StrobeShapes.Shape.SQUARE;
            assertEquals(expected, main.get().<StrobePatternView>findViewById(R.id.strobePatternView).getShape());
            ViewPager2 pager = main.get().findViewById(R.id.mainViewPager);
            for (int page = 1; page <= 2; page++) {
                pager.setCurrentItem(page, false);
                idle();
                // ViewPager2's fragment adapter tags each page fragment "f" plus its item id.
                View strobe = main.get().getSupportFragmentManager().findFragmentByTag("f" + page).requireView()
                        .findViewById(R.id.strobeLayout);
                // A height above zero means the strobe was laid out with room on that page.
                assertTrue("page " + page + " shows no strobe", strobe.getHeight() > 0);
            }
        }
    }

    @Test
    public void resetToDefaultsRestoresTheSettings() {
        // commit writes synchronously, so the activity built next opens with these non-default
        // values.
        prefs().edit().putString("pref_notes_naming", "european").putString("pref_a4_frequency", "445.0")
                .putBoolean("pref_strobe_visibility", false).commit();
        AppSettings.INSTANCE.setIndicatorUnit(RuntimeEnvironment.getApplication(), AppSettings.Unit.HERTZ);
        SettingsActivity settings = settings();
        // Reset is reached through the menu and confirmed with the dialog's positive button;
        // idling after each step lets the dialog show and the reset apply.
        settings.onOptionsItemSelected(new RoboMenuItem(R.id.settings_default));
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("440.0", prefs().getString("pref_a4_frequency", null));
        assertEquals(AppSettings.Notation.ENGLISH, AppSettings.INSTANCE.getNotation(settings));
        assertEquals(AppSettings.Unit.CENTS, AppSettings.INSTANCE.getUnit(settings));
        assertFalse(AppSettings.INSTANCE.isStrobeHidden(settings));
        // The reset also restores the circular display style.
        assertEquals(AppSettings.DisplayStyle.CIRCULAR, AppSettings.INSTANCE.getDisplayStyle(settings));
    }
}
