/*
 * Runs the main screen: a three-page ViewPager2 with tabs, a navigation drawer and an options
 * menu, with both menus handled by handleMenuItem. onStart asks for microphone permission.
 * onResume starts audio input, reloads the tuning, shows startup dialogs and refreshes the menus.
 * onPause stops input and output and closes the concert-pitch dialog. onPitchDetected feeds the
 * pitch and frequency view models and, while that dialog is open, a ConcertPitch shared under
 * lock. Page index and tuner type stay in step through tunerTypeForPage, toPageIndex and the saved
 * tuner-type setting.
 */
package com.dordatia;

import android.Manifest;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelProvider;
import androidx.preference.PreferenceManager;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.navigation.NavigationView;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;

import com.dordatia.strobe.R;

import app.audio.AudioInputThread;
import app.audio.ConcertPitch;
import app.audio.Tuning;
import app.dialog.FeedbackDialogFragment;
import app.dialog.PermissionsDialogFragment;
import app.dialog.ProDialog;
import app.dialog.RatingDialogFragment;
import app.dialog.TranslateDialog;
import app.dialog.UpgradeDialog;
import app.strobe.AutoFragment;
import app.strobe.MetronomeFragment;
import app.strobe.StrobeFragment;
import app.audio2.AudioOutput;
import recording.RecordingExporter;
import app.html.AboutUtil;
import app.html.AppSettings;
import viewmodel.FrequencyViewModel;
import viewmodel.PitchViewModel;
import viewmodel.TitleViewModel;
import viewmodel.TunerTypeViewModel;
import viewmodel.TutorialViewModel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import kotlin.NoWhenBranchMatchedException;
import kotlin.Unit;
import kotlin.collections.ArraysKt;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class MainActivity extends BaseActivity implements
        NavigationView.OnNavigationItemSelectedListener {

    /**
     * Holds stateless helpers that turn the start counter into dialog decisions and map tuner
     * types to pager positions.
     */
    public static final Companion Companion = new Companion(null);
    /**
     * Counter that showStartupDialogs raises by one for each counted start; its remainder modulo
     * 10 picks which prompt appears.
     */
    public static final String PREF_NUMBER_OF_STARTS = "pref_number_of_starts";
    /**
     * Seconds since the epoch of the last counted start, used to require at least an hour between
     * counts.
     */
    public static final String PREF_RATING_LAST_CHECK_TIME = "pref_rating_last_check_time";
    public static final String PREF_ASK_FOR_RATING = "pref_ask_for_rating";
    public static final String PREF_ASK_FOR_TRANSLATING = "pref_ask_for_translating";
    /**
     * Both keys hold the number 104 once showStartupDialogs has run; a missing key reads as -1,
     * which marks a first install for the first key and, for the second, lets a stored value below
     * 104 mark the first run after an update.
     */
    public static final String PREF_VERSION_CODE = "pref_version_first_installed";
    public static final String PREF_UPDATE_CODE = "pref_version_upgraded_from";
    /**
     * Display style captured in onPause; onResume compares it with the current setting and
     * recreates the activity when they differ. It is null until the first pause, so the first
     * resume never recreates.
     */
    public AppSettings.DisplayStyle currentTheme;
    public PitchViewModel pitchViewModel;
    public FrequencyViewModel meterViewModel;
    public TunerTypeViewModel tunerTypeViewModel;
    public TutorialViewModel tutorialViewModel;
    public ViewPager2 viewPager;
    /**
     * The 440 Hz start value is replaced in onCreate and refreshTuning by the tuning's reference
     * frequency, and onPitchDetected moves it to the frequency of the nearest note.
     */
    public double referenceFrequency = 440.0d;
    /**
     * Read from settings in each onResume; when true, onPitchDetected sends the pitch model a
     * generated two-offset pattern instead of the measured offsets.
     */
    public boolean isReferenceTuning;
    /**
     * Non-null only between showConcertPitchDialog and the dialog's dismissal; every write happens
     * while holding lock, matching onPitchDetected.
     */
    public ConcertPitch concertPitch;
    public AlertDialog concertPitchDialog;
    /**
     * Guards concertPitch across showConcertPitchDialog, onPitchDetected and the dismiss listener.
     */
    public final Object lock = new Object();

    public final static class Companion {
        public Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        /**
         * True for 5, 15, 25 and so on; a negative count gives a negative remainder and never
         * matches.
         */
        public final boolean shouldAskForRating(int starts) {
            return starts % 10 == 5;
        }

        /**
         * Already translated locales never get the prompt; otherwise it fires on 7, 17, 27 and so
         * on, two starts after the rating slot.
         */
        public final boolean shouldAskForTranslating(int starts, @NotNull Locale locale) {
            Intrinsics.checkNotNullParameter(locale, "locale");
            if (this.isTranslatedLocale(locale)) {
                return false;
            }
            return starts % 10 == 7;
        }

        /**
         * True for 10, 20, 30 and so on; zero is excluded explicitly because 0 % 10 is also 0.
         */
        public final boolean isTenthStart(int starts) {
            return starts > 0 && starts % 10 == 0;
        }

        /**
         * A locale counts as translated when its language-country pair matches the first list or
         * its language alone matches the second; for example a "pt" language with any country
         * matches through the second list.
         */
        public final boolean isTranslatedLocale(@NotNull Locale locale) {
            Intrinsics.checkNotNullParameter(locale, "locale");
            String[] unofficial = {"pt-BR"};
            String[] official = {"en", "ca", "cs", "de", "es", "fi", "fr", "hu", "it", "ko", "nl", "pt", "sk", "tr", "uk", "zh"};
            return ArraysKt.contains(unofficial, locale.getLanguage() + "-" + locale.getCountry()) ||
                    ArraysKt.contains(official, locale.getLanguage());
        }

        /**
         * Inverse of tunerTypeForPage: METRONOME gives 0, STROBE 1 and STROBE_MANUAL 2; any other
         * constant throws.
         */
        public final int toPageIndex(@NotNull AppSettings.TunerType tunerType) {
            Intrinsics.checkNotNullParameter(tunerType, "tunerType");
            switch (tunerType) {
                case METRONOME:
                    return 0;
                case STROBE:
                    return 1;
                case STROBE_MANUAL:
                    return 2;
                default:
                    throw new NoWhenBranchMatchedException();
            }
        }
    }

    /**
     * Supplies one fragment per pager position, with the page count fixed when the adapter is
     * built.
     */
    public final class TunerPagerAdapter extends FragmentStateAdapter {
        public int tabCount;

        public TunerPagerAdapter(@NotNull FragmentActivity fragmentActivity) {
            super(fragmentActivity);
            Intrinsics.checkNotNullParameter(fragmentActivity, "fragmentActivity");
            // findViewById searches the activity's content view, so the adapter has to be built
            // after setContentView; if the tab layout is missing, tabCount stays 0 and the pager
            // shows no pages.
            TabLayout mainTabLayout = findViewById(R.id.mainTabLayout);
            if (mainTabLayout != null) {
                tabCount = mainTabLayout.getTabCount();
            }
        }

        @NotNull
        public Fragment createFragment(int position) {
            Fragment meterFragment;
            // tunerTypeForPage returns STROBE for every position other than 0 and 2, so the
            // default branch is never reached and any extra position gets an AutoFragment.
            switch (tunerTypeForPage(position)) {
                case METRONOME: {
                    meterFragment = new MetronomeFragment();
                    break;
                }
                case STROBE: {
                    meterFragment = new AutoFragment();
                    break;
                }
                case STROBE_MANUAL: {
                    meterFragment = new StrobeFragment();
                    break;
                }
                default: {
                    throw new NoWhenBranchMatchedException();
                }
            }
            return meterFragment;
        }

        /**
         * Equals the tab count, which is also the size of the title list that setTabTitle indexes.
         */
        public int getItemCount() {
            return tabCount;
        }
    }

    /**
     * Records install and update markers, decides whether this start counts, and shows at most one
     * startup dialog when it does. All preference writes go through one editor and are applied
     * together before the dialog choice.
     */
    public final void showStartupDialogs(SharedPreferences sharedPreferences) {
        Intrinsics.checkNotNullParameter(sharedPreferences, "sharedPref");

        final long LAST_CHECK_TIME = sharedPreferences.getLong(PREF_RATING_LAST_CHECK_TIME, 0L);
        // Seconds, the same unit as the stored check time.
        final long UNIX_TIME = System.currentTimeMillis() / 1000L;

        SharedPreferences.Editor sharedPrefEd = sharedPreferences.edit();

        // Set PREF_VERSION_CODE
        boolean isFirstInstall = false;
        // Only the very first run finds the key missing (read as -1), so only it writes 104 and
        // flags a first install.
        if (sharedPreferences.getInt(PREF_VERSION_CODE, -1) < 0) {
            sharedPrefEd.putInt(PREF_VERSION_CODE, 104);
            isFirstInstall = true;
        }

        // Set PREF_UPDATE_CODE
        boolean isFirstUpdate = false;
        // Any stored value below 104 is raised to 104, but only a stored non-negative value counts
        // as a first update, so a fresh install (-1) is not also treated as an update.
        int prevUpdateCode = sharedPreferences.getInt(PREF_UPDATE_CODE, -1);
        if (prevUpdateCode < 104) {
            sharedPrefEd.putInt(PREF_UPDATE_CODE, 104);
            if (prevUpdateCode >= 0) {
                isFirstUpdate = true;
            }
        }

        // A start counts on a first install or update, when the skip flag is set, when the stored
        // time is in the future or negative, or after at least 3600 seconds. Example: last check
        // 1000 and now 4000 gives 3000, which is not counted; now 4600 gives 3600, which is
        // counted. A missing time reads as 0, so the first check counts.
        if (isFirstInstall || isFirstUpdate || shouldSkipRatingCheck() ||
                LAST_CHECK_TIME >= UNIX_TIME || LAST_CHECK_TIME < 0 || (UNIX_TIME - LAST_CHECK_TIME) >= (1L * 60L * 60L)) {
            sharedPrefEd.putLong(PREF_RATING_LAST_CHECK_TIME, UNIX_TIME);

            // Increase the starts counter
            int starts = sharedPreferences.getInt(PREF_NUMBER_OF_STARTS, 1);
            // On a first update from a stored code of at most 0x39, the counter is pulled back: 6
            // to 15 become 5, and 16 to 20 drop by 10. For example 12 becomes 5 and is saved as 6,
            // and 18 becomes 8 and is saved as 9.
            if (isFirstUpdate && prevUpdateCode <= 0x39) {
                if (starts > 5 && starts <= 15) {
                    starts = 5;
                } else if (starts > 15 && starts <= 20) {
                    starts -= 10;
                }
            }
            // The saved value is one higher, while the local starts keeps the old value for the
            // dialog checks below.
            sharedPrefEd.putInt(PREF_NUMBER_OF_STARTS, starts + 1);

            // Save the settings
            sharedPrefEd.apply();

            // Get the settings
            boolean askForRating = sharedPreferences.getBoolean(PREF_ASK_FOR_RATING, true);
            boolean askForTranslating = sharedPreferences.getBoolean(PREF_ASK_FOR_TRANSLATING, true);

            // The else-if chain shows only one dialog per counted start. For example starts 15
            // skips the first three branches, and 15 % 10 == 5 then shows the rating dialog if
            // rating is still enabled.
            if (isFirstInstall) {
                // Start the tutorial
                tutorialViewModel.showStep(TutorialViewModel.TutorialStep.FIRST);

                // Show the upgrade dialog
                if (!isPro()) {
                    UpgradeDialog.Companion.show(getSupportFragmentManager());
                }
            } else if (isFirstUpdate && prevUpdateCode <= 0x62) {
                // Reached only on a first update from a stored code of at most 0x62: pro users get
                // the pro dialog, other users the translate dialog.
                if (isPro()) {
                    ProDialog.Companion.show(getSupportFragmentManager());
                } else {
                    showTranslateDialog(true, true);
                }
            } else if (!isPro() && Companion.isTenthStart(starts)) {
                // Every tenth counted start sends non-pro users here; multiples of 10 never meet
                // the rating or translating remainders, so this branch takes nothing from them.
                showTranslateDialog(true, false);
            } else if (askForRating && Companion.shouldAskForRating(starts)) {
                // Fires on counts ending in 5 unless the rating preference has been turned off.
                RatingDialogFragment.Companion.show(getSupportFragmentManager(), isPro());
            } else if (!isPro() && askForTranslating
                    && Companion.shouldAskForTranslating(starts, AboutUtil.INSTANCE.getLocale(this))) {
                // Fires on counts ending in 7 only for non-pro users who have not turned the
                // prompt off and whose locale is untranslated.
                TranslateDialog.Companion.show(getSupportFragmentManager(), true);
            }
        }
    }

    /**
     * Shared by the drawer and the options menu; unknown ids return false so onOptionsItemSelected
     * can fall back to the superclass.
     */
    public final boolean handleMenuItem(int itemId) {
        switch (itemId) {
            case R.id.concert_pitch: {
                showConcertPitchDialog();
                return true;
            }
            case R.id.feedback: {
                FeedbackDialogFragment.Companion.show(getSupportFragmentManager());
                return true;
            }
            case R.id.about: {
                startActivity(new Intent(this, AboutActivity.class));
                return true;
            }
            case R.id.settings: {
                startActivity(new Intent(this, SettingsActivity.class));
                return true;
            }
            case R.id.translate: {
                TranslateDialog.Companion.show(getSupportFragmentManager(), false);
                return true;
            }
            case R.id.tuner_type_manual: {
                // Page switches only move the pager; its page-change callback in onCreate then
                // sets and saves the matching tuner type.
                viewPager.setCurrentItem(Companion.toPageIndex(AppSettings.TunerType.STROBE_MANUAL));
                return true;
            }
            case R.id.tuner_type_metronome: {
                viewPager.setCurrentItem(Companion.toPageIndex(AppSettings.TunerType.METRONOME));
                return true;
            }
            case R.id.tuner_type_strobe: {
                viewPager.setCurrentItem(Companion.toPageIndex(AppSettings.TunerType.STROBE));
                return true;
            }
            case R.id.tutorial: {
                tutorialViewModel.showStep(TutorialViewModel.TutorialStep.FIRST);
                return true;
            }
            case R.id.upgrade: {
                startUpgrade();
                return true;
            }
            default:
                return false;
        }
    }

    /**
     * Every item whose id is not in the hide set is made visible, so items hidden earlier come
     * back when conditions change. onCreate, onResume and onPrepareOptionsMenu all call this,
     * covering both the drawer and the options menu.
     */
    public final void updateMenuVisibility(Menu menuItems) {
        Set<Integer> hideItems = new HashSet<>();
        // Pro users lose the upgrade entry; other users lose the manual tuner entry instead.
        if (isPro()) {
            hideItems.add(R.id.upgrade);
        } else {
            hideItems.add(R.id.tuner_type_manual);
        }
        // The translate entry is hidden for pro users and for locales that isTranslatedLocale
        // accepts.
        if (isPro() || Companion.isTranslatedLocale(AboutUtil.INSTANCE.getLocale(this))) {
            hideItems.add(R.id.translate);
        }
        // The tutorial entry depends on a boolean resource and shows only where is_portrait is
        // true.
        if (!getResources().getBoolean(R.bool.is_portrait)) {
            hideItems.add(R.id.tutorial);
        }

        // The concert pitch entry is hidden whenever the tuner type view model reports
        // STROBE_MANUAL as available.
        if (tunerTypeViewModel.isAvailable(AppSettings.TunerType.STROBE_MANUAL)) {
            hideItems.add(R.id.concert_pitch);
        }

        // Process all menu items
        int count = menuItems.size();
        for (int i = 0; i < count; ++i) {
            MenuItem item = menuItems.getItem(i);
            if (item != null) {
                item.setVisible(!hideItems.contains(item.getItemId()));
            }
        }
    }

    /**
     * Always false, so only the other conditions in showStartupDialogs decide whether a start is
     * counted.
     */
    public final boolean shouldSkipRatingCheck() {
        // Do not skip the check
        return false;
    }

    /**
     * onResume calls this right after Tuning.load(). It syncs the tuner type with the visible
     * page, pauses audio output, and pushes the reloaded reference frequency to the frequency view
     * model.
     */
    public final void refreshTuning() {
        // Update the tuner type from the current page
        updateTunerTypeFromPage();

        AudioOutput.INSTANCE.pause();

        // Make reference frequency available
        referenceFrequency = Tuning.Companion.getINSTANCE().getReferenceFrequency();

        // Update the reference frequency
        if (meterViewModel != null) {
            meterViewModel.setFrequency(referenceFrequency);
        }
    }

    /**
     * Position 0 gives the metronome, 2 manual strobe, and every other index, including 1,
     * automatic strobe, so this never throws.
     */
    public final AppSettings.TunerType tunerTypeForPage(int position) {
        if (position == 0) {
            return AppSettings.TunerType.METRONOME;
        }
        if (position == 2) {
            return AppSettings.TunerType.STROBE_MANUAL;
        }
        return AppSettings.TunerType.STROBE;
    }

    /**
     * Only the first block depends on the concert-pitch dialog being open; anything above 0.0001
     * Hz counts as a detected pitch there.
     */
    public final void onPitchDetected(double frequency, int count, double[] timeOffsets) throws CloneNotSupportedException {
        int nearestIndex;
        if (this.concertPitch != null) {
            if (frequency > 0.0001d) {
                // In nearest mode the target is the note closest to the detected frequency;
                // otherwise it is the fixed tone index chosen with the dialog's spinner.
                if (AppSettings.INSTANCE.isNearestMode(this)) {
                    nearestIndex = Tuning.Companion.getINSTANCE().getNearestIndex(frequency);
                } else {
                    nearestIndex = AppSettings.INSTANCE.getToneIndex(this);
                }
                synchronized (this.lock) {
                    // Checked again inside the lock because the dismiss listener can set the field
                    // to null between the unlocked check above and this point.
                    if (this.concertPitch != null) {
                        ConcertPitch concertPitch2 = this.concertPitch;
                        Intrinsics.checkNotNull(concertPitch2);
                        concertPitch2.setValue(Tuning.Companion.getINSTANCE().createConcertPitch(frequency, nearestIndex, false));
                    }
                }
                // Runs outside the lock; the text refresh is handed to the UI thread.
                updateConcertPitchText();
            } else {
                synchronized (this.lock) {
                    if (this.concertPitch != null) {
                        ConcertPitch concertPitch3 = this.concertPitch;
                        Intrinsics.checkNotNull(concertPitch3);
                        concertPitch3.clear();
                    }
                }
            }
        }

        Tuning.Companion companion = Tuning.Companion;
        // An in-range frequency moves referenceFrequency to its nearest note's frequency. An
        // out-of-range one is zeroed for the meter and keeps the previous reference.
        if (companion.getINSTANCE().isWithinRange(frequency)) {
            int findNearestIndex = companion.getINSTANCE().findNearestIndex(frequency);
            double frequencyAt = companion.getINSTANCE().getFrequencyAt(findNearestIndex);
            // A non-positive note frequency leaves the previous reference in place.
            if (frequencyAt > 0.0001d) {
                this.referenceFrequency = frequencyAt;
            }
        } else {
            frequency = 0.0d;
        }
        if (pitchViewModel != null) {
            if (isReferenceTuning) {
                // In reference mode the pitch model gets two equal offsets of half a period. At
                // 440 Hz the period is about 0.002273 s, so each offset is about 0.001136 s.
                double halfPeriod = (1.0d / this.referenceFrequency) * 0.5d;
                pitchViewModel.setPitch(this.referenceFrequency, 2, new double[]{halfPeriod, halfPeriod});
            } else {
                // Outside reference mode the measured count and offsets pass through unchanged,
                // paired with the snapped reference frequency.
                pitchViewModel.setPitch(this.referenceFrequency, count, timeOffsets);
            }
        }
        if (meterViewModel != null) {
            // The meter gets the raw detected frequency, or 0 when it was out of range.
            meterViewModel.setFrequency(frequency);
        }
    }

    /**
     * Builds the concert-pitch dialog from a layout, wires its controls to AppSettings, and
     * creates the shared ConcertPitch under lock so onPitchDetected starts filling it; the dismiss
     * listener clears it again.
     */
    public final void showConcertPitchDialog() {
        final List<String> notes;
        final View view = getLayoutInflater().inflate(R.layout.dialog_concert_pitch, null);
        RadioButton radioNearest = view.findViewById(R.id.nearestRadioButton);
        RadioButton radioButton = view.findViewById(R.id.referenceRadioButton);

        // When its button becomes checked, each listener saves the mode and unchecks the other
        // button, so the code itself keeps the pair exclusive.
        radioNearest.setOnCheckedChangeListener(
                (buttonView, isChecked) -> onNearestChecked(this, radioButton, buttonView, isChecked));
        radioButton.setOnCheckedChangeListener(
                (buttonView, isChecked) -> onReferenceChecked(this, radioNearest, buttonView, isChecked));

        notes = new ArrayList<>();
        // The list has 88 entries, and list position i stands for tone index i - 48, so positions
        // 0 to 87 cover indices -48 to 39; for example position 48 is index 0.
        for (int i = 0; i < 88; ++i) {
            notes.add(Tuning.Companion.getNoteName(this, (i - 48), true));
        }

        Spinner toneSpinner = view.findViewById(R.id.toneSpinner);

        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, notes);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        toneSpinner.setAdapter(adapter);
        toneSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            public void onItemSelected(@Nullable AdapterView<?> adapterView, @Nullable View view, int position, long id) {
                // Applies the same offset in reverse, so choosing position 48 stores tone index 0.
                AppSettings.INSTANCE.setToneIndex(MainActivity.this, (position - 48));
            }

            public void onNothingSelected(@Nullable AdapterView<?> adapterView) {
            }

        });
        // Converts the stored tone index back to a list position; a stored index of 0 selects
        // position 48.
        toneSpinner.setSelection(AppSettings.INSTANCE.getToneIndex(this) + 48);

        boolean isNearestMode = AppSettings.INSTANCE.isNearestMode(this);
        // The listeners are already attached, so if a button's state changes here, its listener
        // runs and writes the same mode back.
        radioNearest.setChecked(isNearestMode);
        radioButton.setChecked(!isNearestMode);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.dialog_concert_pitch_title).setView(view).setCancelable(true)
                .setNegativeButton(android.R.string.cancel, null);

        // Pro users get reset and adjust buttons; other users see the pro-only note and an upgrade
        // button instead.
        if (isPro()) {
            builder.setNeutralButton(R.string.dialog_concert_pitch_reset,
                    (dialogInterface, which) -> onResetPitchClicked(this, dialogInterface, which));
            builder.setPositiveButton(R.string.dialog_concert_pitch_adjust,
                    (dialogInterface, which) -> onAdjustPitchClicked(this, dialogInterface, which));

        } else {
            TextView onlyProTextView = view.findViewById(R.id.onlyProTextView);
            if (onlyProTextView != null) {
                onlyProTextView.setVisibility(View.VISIBLE);
            }
            builder.setPositiveButton(R.string.upgrade,
                    (dialogInterface, which) -> onUpgradeDialogClicked(this, dialogInterface, which));
        }
        // Kept in a field so onPause can dismiss it and updateConcertPitchText can find its views;
        // it stays set after dismissal, and updateConcertPitchText then skips the update because
        // concertPitch is null.
        concertPitchDialog = builder.create();
        concertPitchDialog.setOnDismissListener(dialogInterface -> onConcertPitchDismissed(this, dialogInterface));
        // Created before show(), under the same lock that onPitchDetected and the dismiss listener
        // use.
        synchronized (this.lock) {
            this.concertPitch = new ConcertPitch();
        }
        Dialog dialog = concertPitchDialog;
        Intrinsics.checkNotNull(dialog);
        dialog.show();
        // Called after show() so the dialog's views exist when findViewById looks for the text
        // view.
        updateConcertPitchText();
    }

    /**
     * Does nothing until the dialog has been created once. runOnUiThread runs the update at once
     * on the UI thread, or posts it from any other thread.
     */
    public final void updateConcertPitchText() {
        if (this.concertPitchDialog == null) {
            return;
        }
        runOnUiThread(new Runnable() {

            public void run() {
                String format;
                if (MainActivity.this.concertPitch != null) {
                    String string = MainActivity.this.getResources().getString(R.string.dialog_concert_pitch_value);
                    Intrinsics.checkNotNullExpressionValue(string, "getString(...)");
                    Object[] objArr = {MainActivity.this.concertPitch.getValue()};
                    // The dialog_concert_pitch_value string is formatted with the ConcertPitch
                    // value as its only argument.
                    format = String.format(string, Arrays.copyOf(objArr, 1));
                    Intrinsics.checkNotNullExpressionValue(format, "format(...)");

                    TextView adjustmentTextView = MainActivity.this.concertPitchDialog
                            .findViewById(R.id.detectedAdjustmentTextView);
                    if (adjustmentTextView != null) {
                        adjustmentTextView.setText(format);
                    }
                }
            }
        });
    }

    /**
     * Sets the tuner type view model to the type of the visible page; called after the adjustment
     * is reset or changed and from refreshTuning.
     */
    public final void updateTunerTypeFromPage() {
        TunerTypeViewModel tunerTypeViewModel2 = this.tunerTypeViewModel;
        Intrinsics.checkNotNull(tunerTypeViewModel2);

        ViewPager2 viewPager = this.viewPager;
        Intrinsics.checkNotNull(viewPager);
        tunerTypeViewModel2.setTunerType(tunerTypeForPage(viewPager.getCurrentItem()));
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem menuItem) {
        Intrinsics.checkNotNullParameter(menuItem, "item");
        handleMenuItem(menuItem.getItemId());
        ((DrawerLayout) findViewById(R.id.drawer_layout)).closeDrawer(GravityCompat.START);
        return true;
    }

    @Override
    public void onBackPressed() {
        // Back first hides an open tutorial, then closes an open drawer, and only then uses the
        // default behaviour.
        if (tutorialViewModel.isShowing()) {
            tutorialViewModel.showStep(TutorialViewModel.TutorialStep.HIDE);
            return;
        }
        DrawerLayout drawerLayout = findViewById(R.id.drawer_layout);
        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START);
            return;
        }
        super.onBackPressed();
    }

    /**
     * View models and Tuning.init come before setContentView. The pager adapter is built after it,
     * because its constructor reads the tab count from the inflated layout.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        pitchViewModel = new ViewModelProvider(this).get(PitchViewModel.class);
        meterViewModel = new ViewModelProvider(this).get(FrequencyViewModel.class);
        tunerTypeViewModel = new ViewModelProvider(this).get(TunerTypeViewModel.class);
        tutorialViewModel = new ViewModelProvider(this).get(TutorialViewModel.class);
        Tuning.Companion companion = Tuning.Companion;
        companion.init(this);
        referenceFrequency = companion.getINSTANCE().getReferenceFrequency();
        setContentView(R.layout.activity_main);

        // Toolbar (Actionbar)
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        viewPager = findViewById(R.id.mainViewPager);

        // Create the adapter that will return a fragment
        MainActivity.TunerPagerAdapter tunerPagerAdapter = new MainActivity.TunerPagerAdapter(this);

        // Set up the ViewPager with the sections adapter.
        viewPager.setAdapter(tunerPagerAdapter);
        // Each page change sets the tuner type in the view model and saves it, and the restore
        // step at the end of onCreate reads it back on the next launch.
        viewPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected(int position) {
                super.onPageSelected(position);

                // Update the tuner type and save it
                TunerTypeViewModel viewModel = MainActivity.this.tunerTypeViewModel;
                Intrinsics.checkNotNull(viewModel);
                viewModel.setTunerType(MainActivity.this.tunerTypeForPage(position));
                AppSettings.INSTANCE.setTunerType(MainActivity.this, MainActivity.this.tunerTypeForPage(position));
            }
        });

        // Tabs
        TabLayout tabLayout = findViewById(R.id.mainTabLayout);
        // Tab titles are copied from the layout's tabs before the mediator attaches, because
        // attaching rebuilds the tabs from the pager and calls setTabTitle for each position.
        ArrayList<CharSequence> arrayList = new ArrayList<>(tabLayout.getTabCount());
        for (int i = 0; i < tabLayout.getTabCount(); i++) {
            TabLayout.Tab itemAt = tabLayout.getTabAt(i);
            Intrinsics.checkNotNull(itemAt);
            arrayList.add(i, itemAt.getText());
        }
        new TabLayoutMediator(tabLayout, viewPager,
                (tab, position) -> setTabTitle(arrayList, tab, position)).attach();

        // Navigation drawer
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle mDrawerToggle = new ActionBarDrawerToggle(
                MainActivity.this, drawer, toolbar, R.string.drawer_open, R.string.drawer_close);
        drawer.addDrawerListener(mDrawerToggle);
        mDrawerToggle.syncState();

        NavigationView navigationView = findViewById(R.id.navigation);
        navigationView.setNavigationItemSelectedListener(this);
        Menu menu = navigationView.getMenu();
        Intrinsics.checkNotNullExpressionValue(menu, "getMenu(...)");
        updateMenuVisibility(menu);

        // Update the action bar when its title data changes
        ViewModelProvider viewModelProvider = new ViewModelProvider(this);
        TitleViewModel titleViewModel = viewModelProvider.get(TitleViewModel.class);
        // Each ActionBarData update goes through updateActionBar, which sets the title and
        // subtitle and invalidates the options menu.
        titleViewModel.getActionBarData().observe(this, new FunctionObserver<TitleViewModel.ActionBarData>(
                actionBarData -> updateActionBar(this, actionBarData)));

        ViewPager2 viewPager2 = this.viewPager;
        if (viewPager2 != null) {
            AppSettings.TunerType tunerType = AppSettings.INSTANCE.getTunerType(this);
            int pageIndex = Companion.toPageIndex(tunerType);
            // Restores the saved tuner type's page without animation.
            viewPager2.setCurrentItem(pageIndex, false);
        }
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        Intrinsics.checkNotNullParameter(menu, "menu");
        MenuInflater menuInflater = getMenuInflater();
        Intrinsics.checkNotNullExpressionValue(menuInflater, "getMenuInflater(...)");
        menuInflater.inflate(R.menu.main_menu, menu);
        return true;
    }

    public void onDestroy() {
        // Removes leftover recording files with this name prefix before the superclass tears the
        // activity down.
        RecordingExporter.INSTANCE.cleanUp(this, "dordatia-recording-");
        super.onDestroy();
    }

    public boolean onOptionsItemSelected(MenuItem menuItem) {
        Intrinsics.checkNotNullParameter(menuItem, "item");
        // The superclass handles the item only when handleMenuItem returns false.
        return handleMenuItem(menuItem.getItemId()) || super.onOptionsItemSelected(menuItem);
    }

    /**
     * Stops audio input and output, and dismisses the concert-pitch dialog, whose dismiss listener
     * clears concertPitch. The display style is stored here so onResume can detect a change.
     */
    public void onPause() {
        super.onPause();
        AudioInputThread.Companion.stopInstance();
        AudioOutput.INSTANCE.stop();
        if (concertPitchDialog != null) {
            Intrinsics.checkNotNull(concertPitchDialog);
            concertPitchDialog.dismiss();
        }
        currentTheme = AppSettings.INSTANCE.getDisplayStyle(this);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        Intrinsics.checkNotNullParameter(menu, "menu");
        updateMenuVisibility(menu);
        return true;
    }

    /**
     * Handles only request code 1, the code onStart uses. Denied or empty results show the
     * permissions dialog; a grant restarts the input thread if it is not running.
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Intrinsics.checkNotNullParameter(permissions, "permissions");
        Intrinsics.checkNotNullParameter(grantResults, "grantResults");
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode != 1) {
            return;
        }
        if (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
            PermissionsDialogFragment.Companion.show(getSupportFragmentManager());
        } else if (!AudioInputThread.Companion.isRunning()) {
            // Restart the listener if it is not running
            AudioInputThread.Companion.stopInstance();
            AudioInputThread.Companion.startInstance(this);
        }
    }

    public void onResume() {
        super.onResume();

        AppSettings appSettings = AppSettings.INSTANCE;
        AppSettings.DisplayStyle displayStyle = appSettings.getDisplayStyle(this);
        // currentTheme is null before the first pause, so only a style change made while paused
        // triggers recreate(); the rest of this method still runs afterwards.
        if (currentTheme != null && currentTheme != displayStyle) {
            currentTheme = displayStyle;
            recreate();
        }
        // Setup audio analyzer
        AudioInputThread.Companion.startInstance(this);

        // Show startup dialogs
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        Intrinsics.checkNotNullExpressionValue(sharedPref, "getDefaultSharedPreferences(...)");
        // Runs on every resume; the one-hour rule in showStartupDialogs limits how often a start
        // is counted.
        showStartupDialogs(sharedPref);

        // Update tuning settings
        Tuning current = Tuning.Companion.getINSTANCE();
        // The tuning is loaded before refreshTuning so the reference frequency comes from the
        // saved tuning.
        current.load();
        refreshTuning();

        NavigationView navigationView = findViewById(R.id.navigation);
        View headerView = navigationView.getHeaderView(0);

        // Show the proper header image
        String tuningKey = Tuning.Companion.getINSTANCE().getTuningKey();
        // One header image is shown for each of the keys guitar, violin, ukulele and bass; any
        // other key hides all four.
        headerView.findViewById(R.id.navigationHeaderGuitar).setVisibility(Intrinsics.areEqual(tuningKey, "guitar") ? View.VISIBLE : View.GONE);
        headerView.findViewById(R.id.navigationHeaderViolin).setVisibility(Intrinsics.areEqual(tuningKey, "violin") ? View.VISIBLE : View.GONE);
        headerView.findViewById(R.id.navigationHeaderUkulele).setVisibility(Intrinsics.areEqual(tuningKey, "ukulele") ? View.VISIBLE : View.GONE);
        headerView.findViewById(R.id.navigationHeaderBass).setVisibility(Intrinsics.areEqual(tuningKey, "bass") ? View.VISIBLE : View.GONE);

        Menu menu = navigationView.getMenu();
        Intrinsics.checkNotNullExpressionValue(menu, "getMenu(...)");
        // Refreshed on each resume so pro status, locale and tuner availability changes show up in
        // the drawer.
        updateMenuVisibility(menu);

        // Get the tuning method
        isReferenceTuning = AppSettings.INSTANCE.isReferenceMode(this);
    }

    public void onStart() {
        super.onStart();
        // Without the microphone permission, the user is shown the permissions dialog when Android
        // suggests a rationale; otherwise permission is requested with code 1, which
        // onRequestPermissionsResult checks.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.RECORD_AUDIO)) {
                PermissionsDialogFragment.Companion.show(getSupportFragmentManager());
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.RECORD_AUDIO}, 1);
            }
        }
    }

    /**
     * Used by the TabLayoutMediator; the position indexes the titles copied in onCreate, so the
     * title list must be as long as the pager's item count.
     */
    public static final void setTabTitle(ArrayList arrayList, TabLayout.Tab tab, int i) {
        Intrinsics.checkNotNullParameter(tab, "tab");
        tab.setText((CharSequence) arrayList.get(i));
    }

    /**
     * Returns Unit to fit the Kotlin Function1 that FunctionObserver wraps. The menu is
     * invalidated so onPrepareOptionsMenu runs updateMenuVisibility again.
     */
    public static final Unit updateActionBar(MainActivity mainActivity, TitleViewModel.ActionBarData actionBarData) {
        Intrinsics.checkNotNullParameter(actionBarData, "actionBarData");
        ActionBar actionBar = mainActivity.getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(actionBarData.getTitle());
        }
        if (actionBar != null) {
            actionBar.setSubtitle(actionBarData.getSubtitle());
        }
        mainActivity.invalidateOptionsMenu();
        return Unit.INSTANCE;
    }

    /**
     * radioButton is the other choice in the dialog; unchecking it keeps only one mode selected.
     */
    public static final void onNearestChecked(MainActivity mainActivity, RadioButton radioButton, CompoundButton radioButton2, boolean isChecked) {
        Intrinsics.checkNotNullParameter(radioButton2, "<unused var>");
        if (isChecked) {
            AppSettings.INSTANCE.setNearestMode(mainActivity, true);
            radioButton.setChecked(false);
        }
    }

    /**
     * Mirror of onNearestChecked: saves reference mode and unchecks the nearest-mode button.
     */
    public static final void onReferenceChecked(MainActivity mainActivity, RadioButton radioButton, CompoundButton radioButton2, boolean isChecked) {
        Intrinsics.checkNotNullParameter(radioButton2, "<unused var>");
        if (isChecked) {
            AppSettings.INSTANCE.setNearestMode(mainActivity, false);
            radioButton.setChecked(false);
        }
    }

    /**
     * Saves an adjustment of 0, then sets the tuner type again from the visible page.
     */
    public final static void onResetPitchClicked(MainActivity mainActivity, DialogInterface dialogInterface, int i) {
        AppSettings.INSTANCE.setAdjustment(mainActivity, 0.0d);
        mainActivity.updateTunerTypeFromPage();
    }

    /**
     * Saves the currently detected value as the adjustment only if concertPitch is still set;
     * otherwise the click changes nothing.
     */
    public final static void onAdjustPitchClicked(MainActivity mainActivity, DialogInterface dialogInterface, int i) {
        ConcertPitch concertPitch = mainActivity.concertPitch;
        if (concertPitch != null) {
            AppSettings.INSTANCE.setAdjustment(mainActivity, concertPitch.getValue());
            mainActivity.updateTunerTypeFromPage();
        }
    }

    public static final void onUpgradeDialogClicked(MainActivity mainActivity, DialogInterface dialogInterface, int i) {
        mainActivity.startUpgrade();
    }

    /**
     * Clearing the field under lock makes onPitchDetected stop updating the value and
     * updateConcertPitchText skip its work.
     */
    public final static void onConcertPitchDismissed(MainActivity mainActivity, DialogInterface dialogInterface) {
        synchronized (mainActivity.lock) {
            mainActivity.concertPitch = null;
        }
    }
}
