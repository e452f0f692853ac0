/*
 * Presents the tuner's settings screen: it reads stored preferences into widgets in onCreate and
 * writes each widget change back through a shared preferences editor or AppSettings setters.
 * Instrument, tuning and transposition are linked, so choosing an instrument or notation rebuilds
 * the tuning spinner, and a tuning change refreshes the warning and transposition views below it.
 * Frequency fields go through parseAndClampFrequency both when typed and when stepped with
 * buttons, so stored values stay inside fixed ranges. Non-pro builds get some controls disabled
 * and an upgrade section shown, and the manual strobe tuner type hides the instrument and tuning
 * controls.
 */
package com.dordatia

import android.graphics.Color
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.text.method.LinkMovementMethod
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.RadioButton
import android.widget.Spinner
import android.widget.TableLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.widget.SwitchCompat
import androidx.appcompat.widget.Toolbar
import androidx.preference.PreferenceManager
import app.audio.Tuning
import com.dordatia.strobe.R
import app.dialog.ResetSettingsDialogFragment
import app.html.AppSettings
import app.html.HtmlUtil
import java.util.Locale
import kotlin.math.floor
import theme.ThemeAnimator

/**
 * Settings of the application.
 *
 */
class SettingsActivity : BaseActivity() {

    /** Refresh everything depending on the tuning. */
    private fun refreshTuningSection() {

        // The manual strobe tuner type skips this whole section; onCreate hides these views for
        // that type anyway.
        if (AppSettings.getTunerType(this) != AppSettings.TunerType.STROBE_MANUAL) {

            // "guitar" and "standard" are the fallbacks when no instrument or tuning has been
            // stored yet.
            val preferences = PreferenceManager.getDefaultSharedPreferences(this)

            val instrument = AppSettings.getCurrentInstrument(preferences, "guitar")
            val tuning = AppSettings.getCurrentTuning(preferences, "standard")

            // warning if needed

            findViewById<View>(R.id.tuningWarning).visibility =
                if (Tuning.hasWarning(instrument, tuning)) View.VISIBLE else View.GONE

            // transposition spinner if needed

            val hasTransposition = Tuning.hasTransposition(instrument, tuning)

            // One visibility value drives the separator, the label and the spinner, so they always
            // appear and disappear together.
            val transpositionVisibility = if (hasTransposition) View.VISIBLE else View.GONE

            findViewById<View>(R.id.transpositionSeparator).visibility = transpositionVisibility
            findViewById<View>(R.id.transpositionTextView).visibility = transpositionVisibility

            val transpositionSpinner = findViewById<Spinner>(R.id.transpositionSpinner)
            transpositionSpinner.visibility = transpositionVisibility

            if (hasTransposition) {

                // Violin gets halftone labels and every other instrument gets fret labels as the
                // base list for the transposition entries.
                val baseTranspositionArrayId = if (instrument == "violin")
                    R.array.transposition_halftones
                else
                    R.array.transposition_frets

                val baseTranspositionArray = resources.getTextArray(baseTranspositionArrayId)

                val transpositionArray = Tuning.getTranspositionList(this,
                    baseTranspositionArray, instrument, tuning, 5)

                val adapterTranspositionArray = ArrayAdapter(this, android.R.layout.simple_spinner_item,
                    transpositionArray)

                adapterTranspositionArray.setDropDownViewResource(
                    android.R.layout.simple_spinner_dropdown_item)

                // Each call builds a new adapter, so the entries follow the instrument and tuning
                // read just above.
                transpositionSpinner.setLayerType(View.LAYER_TYPE_SOFTWARE, null)
                transpositionSpinner.adapter = adapterTranspositionArray

                // spinner position 5 means no transposition
                transpositionSpinner.setSelection(AppSettings.getTransposition(this) + 5)

                // The selection listener is only attached in the pro version, so a non-pro spinner
                // never writes a transposition back.
                if (isProVersion()) {
                    transpositionSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {

                        override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {

                            val oldValue = AppSettings.getTransposition(this@SettingsActivity)
                            // Spinner positions are offset by 5 from stored transpositions, e.g.
                            // position 7 stores +2 and position 2 stores -3.
                            val newValue = position - 5

                            AppSettings.setTransposition(this@SettingsActivity, newValue)

                            // The comparison stops a callback that reports the value already
                            // stored (such as the one after setSelection) from rebuilding the
                            // tuning spinner again.
                            if (oldValue != newValue)
                                refreshTuningSpinner()
                        }

                        override fun onNothingSelected(parent: AdapterView<*>?) {

                            // With nothing selected the transposition falls back to zero, the same
                            // as spinner position 5.
                            val oldValue = AppSettings.getTransposition(this@SettingsActivity)
                            val newValue = 0

                            AppSettings.setTransposition(this@SettingsActivity, newValue)

                            if (oldValue != newValue)
                                refreshTuningSpinner()
                        }
                    }
                }
            }
        }
    }

    /** Sets default values for all settings. */
    fun resetToDefaults() {

        // Only the tuning is reset in preferences; the instrument keeps its current value.
        val preferences = PreferenceManager.getDefaultSharedPreferences(this)

        val editor = preferences.edit()

        editor.putString("pref_current_tuning", "standard")

        editor.apply()

        // The transposition is zeroed before the refresh so the rebuilt transposition spinner
        // selects position 5.
        AppSettings.setTransposition(this, 0)
        refreshSettingsView()

        // setText triggers the text watchers attached in onCreate, which store 440.0 for A4 and
        // 0.0 for the adjustment.
        findViewById<EditText>(R.id.a4FrequencyEdit).setText(formatFrequency(440.0))
        findViewById<EditText>(R.id.a4AdjustmentEdit).setText(formatFrequency(0.0))

        val systemDefaultButton = findViewById<RadioButton>(R.id.colorThemeSystemDefault)
        // performClick would run the theme listener even on a disabled button, so the enabled
        // check keeps non-pro builds from switching theme here.
        if (systemDefaultButton.isEnabled) {
            systemDefaultButton.performClick()
        }

        // Checking a naming button fires its change listener from onCreate, which stores the
        // notation and refreshes the tuning views.
        updateNamingSelection(AppSettings.getDefaultNotation(this))

        // The switch and radio changes below are persisted by the change listeners set in
        // onCreate, where such a listener has been attached.
        findViewById<SwitchCompat>(R.id.noiseCancellationSwitch).isChecked = false

        findViewById<SwitchCompat>(R.id.strobeVisibilitySwitch).isChecked = true

        findViewById<RadioButton>(R.id.strobeShapeCircular).isChecked = true

        updateIndicatorSelection(AppSettings.Unit.CENTS)
    }

    /** Keep the naming RadioButtons in sync with the preferences. */
    private fun updateNamingSelection(notation: AppSettings.Notation) {

        // Only the checked state is set here; the listeners registered in onCreate do the storing.
        val namingEnglish = findViewById<RadioButton>(R.id.namingEnglish)
        val namingEuropean = findViewById<RadioButton>(R.id.namingEuropean)
        val namingSolmization = findViewById<RadioButton>(R.id.namingSolmization)

        when (notation) {

            AppSettings.Notation.ENGLISH -> namingEnglish.isChecked = true
            AppSettings.Notation.EUROPEAN -> namingEuropean.isChecked = true
            AppSettings.Notation.SOLMIZATION -> namingSolmization.isChecked = true
        }
    }

    /**
     * Checks the radio button that matches the given display style, with no other side effects of
     * its own.
     */
    private fun updateStrobeShapeSelection(shape: AppSettings.DisplayStyle) {

        val strobeShapeRectangular = findViewById<RadioButton>(R.id.strobeShapeRectangular)
        val strobeShapeCircular = findViewById<RadioButton>(R.id.strobeShapeCircular)

        when (shape) {

            AppSettings.DisplayStyle.RECTANGULAR -> strobeShapeRectangular.isChecked = true
            AppSettings.DisplayStyle.CIRCULAR -> strobeShapeCircular.isChecked = true
        }
    }

    /**
     * Checks the radio button for the given indicator unit, cents or hertz.
     */
    private fun updateIndicatorSelection(indicatorUnit: AppSettings.Unit) {

        val indicatorHertz = findViewById<RadioButton>(R.id.indicatorHertz)
        val indicatorCents = findViewById<RadioButton>(R.id.indicatorCents)

        when (indicatorUnit) {

            AppSettings.Unit.CENTS -> indicatorCents.isChecked = true
            AppSettings.Unit.HERTZ -> indicatorHertz.isChecked = true
        }
    }

    /**
     * Wires the four step buttons and the reset button for one numeric field. Each step runs the
     * current text through parseAndClampFrequency with its step and writes the result back into
     * the field. The field's own text watcher then saves the value, so the buttons never touch
     * preferences directly.
     */
    private fun bindStepButtons(editId: Int, decreaseId: Int, decreaseTenthId: Int,
                                increaseId: Int, increaseTenthId: Int, resetId: Int, minValue: Double,
                                defaultValue: Double, maxValue: Double) {

        val editText = findViewById<EditText>(editId)

        val decreaseButton = findViewById<Button>(decreaseId)
        val decreaseTenthButton = findViewById<Button>(decreaseTenthId)
        val increaseButton = findViewById<Button>(increaseId)
        val increaseTenthButton = findViewById<Button>(increaseTenthId)
        val resetButton = findViewById<Button>(resetId)

        decreaseButton.setOnClickListener {
            // A step of -1.0 rounds down to the previous whole number, e.g. 440.3 becomes 440.0.
            editText.setText(parseAndClampFrequency(editText.text.toString(), -1.0, minValue, defaultValue, maxValue))
        }
        decreaseTenthButton.setOnClickListener {
            // A step of -0.1 rounds down to the previous tenth, e.g. 440.25 becomes 440.1.
            editText.setText(parseAndClampFrequency(editText.text.toString(), -0.1, minValue, defaultValue, maxValue))
        }
        increaseButton.setOnClickListener {
            // A step of 1.0 rounds up to the next whole number, e.g. 440.3 becomes 441.0.
            editText.setText(parseAndClampFrequency(editText.text.toString(), 1.0, minValue, defaultValue, maxValue))
        }
        increaseTenthButton.setOnClickListener {
            // A step of 0.1 rounds up to the next tenth, e.g. 440.25 becomes 440.4.
            editText.setText(parseAndClampFrequency(editText.text.toString(), 0.1, minValue, defaultValue, maxValue))
        }
        resetButton.setOnClickListener {
            // Reset skips parsing and writes the default straight in with one decimal.
            editText.setText(formatFrequency(defaultValue))
        }
    }

    /**
     * Checks the button only when its mode is the stored one. A click stores the mode, starts the
     * theme animation from the clicked view across the table, then recreates the activity so the
     * new theme takes effect.
     */
    private fun bindColorThemeButton(tableLayout: TableLayout, radioButtonId: Int,
                                     mode: AppSettings.ThemeMode, currentMode: AppSettings.ThemeMode) {

        val radioButton = findViewById<RadioButton>(radioButtonId)

        radioButton.isChecked = (mode == currentMode)
        radioButton.setOnClickListener { view ->
            AppSettings.setThemeMode(this, mode)
            ThemeAnimator.animate(tableLayout, view)
            recreate()
        }
    }

    /**
     * Runs from onResume, so after a recreate the theme buttons reflect the stored mode again and
     * have fresh listeners.
     */
    private fun refreshColorThemeSelection() {

        val mode = AppSettings.getThemeMode(this)
        val tableLayout = findViewById<TableLayout>(R.id.colorThemeTableLayout)

        bindColorThemeButton(tableLayout, R.id.colorThemeOrange, AppSettings.ThemeMode.ORANGE, mode)
        bindColorThemeButton(tableLayout, R.id.colorThemeBlue, AppSettings.ThemeMode.BLUE, mode)
        bindColorThemeButton(tableLayout, R.id.colorThemeDark, AppSettings.ThemeMode.DARK, mode)
        bindColorThemeButton(tableLayout, R.id.colorThemeSystemDefault, AppSettings.ThemeMode.SYSTEM_DEFAULT, mode)
    }

    private fun refreshSettingsView() {
        // The tuning spinner is rebuilt first, then the warning and transposition views are
        // refreshed for the stored instrument and tuning.
        refreshTuningSpinner()
        refreshTuningSection()
    }

    /**
     * Rebuilds the tuning list for the stored instrument and selects the stored tuning. The
     * listener stores the tuning id for the chosen position and refreshes the tuning section only
     * when the id changes. The editor captured here is reused by both callbacks.
     */
    private fun refreshTuningSpinner() {

        val preferences = PreferenceManager.getDefaultSharedPreferences(this)

        val instrument = AppSettings.getCurrentInstrument(preferences, "guitar")

        val editor = preferences.edit()

        val tuning = AppSettings.getCurrentTuning(preferences, "standard")

        val spinner = findViewById<Spinner>(R.id.tuningSpinner)

        val tuningNames = Tuning.getTuningNames(this, instrument)

        val arrayAdapter = ArrayAdapter(this, android.R.layout.simple_spinner_item, tuningNames)
        arrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        spinner.setLayerType(View.LAYER_TYPE_SOFTWARE, null)
        spinner.adapter = arrayAdapter
        // The stored tuning id is mapped back to its list index so the spinner opens on the
        // current tuning.
        spinner.setSelection(Tuning.getTuningIndex(instrument, tuning))

        spinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {

            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {

                val oldValue = AppSettings.getCurrentTuning(preferences, "standard")
                // Positions map to tuning ids per instrument, so the same position can mean
                // different tunings for different instruments.
                val newValue = Tuning.getTuningId(instrument, position)

                editor.putString("pref_current_tuning", newValue)
                editor.apply()

                if (oldValue != newValue)
                    // A tuning change refreshes the warning and transposition views but leaves the
                    // stored transposition as it is.
                    refreshTuningSection()
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {

                val oldValue = AppSettings.getCurrentTuning(preferences, "standard")
                // With nothing selected the tuning falls back to "standard".
                val newValue = "standard"

                editor.putString("pref_current_tuning", newValue)
                editor.apply()

                if (oldValue != newValue)
                    refreshTuningSection()
            }
        }
    }

    /**
     * Sets up each setting in turn, restoring the stored value before attaching its listener, then
     * disables pro-only controls and hides views for the manual strobe tuner type. Choosing an
     * instrument stores it with its tuning, zeroes the transposition and refreshes the tuning
     * views.
     */
    public override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_settings)

        // set up the Toolbar
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        // The toolbar serves as the action bar, with an up arrow for going back.
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        // get a handle to the app-wide SharedPreferences
        val preferences = PreferenceManager.getDefaultSharedPreferences(this)

        // initialize a SharedPreferences editor
        val editor = preferences.edit()

        // find the TableLayout of instruments
        val instrumentsTableLayout = findViewById<TableLayout>(R.id.instrumentsTableLayout)

        // create the listener for instrument selection
        val instrumentSelectedListener = { instrument: String, tuning: String ->
            editor.putString("pref_current_instrument", instrument)
            editor.putString("pref_current_tuning", tuning)
            editor.apply()
            AppSettings.setTransposition(this, 0)
            refreshSettingsView()
        }

        // add all instruments, tunings, and the selection listener
        Tuning.addInstruments(this, instrumentsTableLayout, instrumentSelectedListener)

        // select the current tuning in the tuning spinner
        refreshSettingsView()

        // restore an existing value for frequency of A4
        val a4FrequencyString = AppSettings.getA4Frequency(this)
        val a4FrequencyEdit = findViewById<EditText>(R.id.a4FrequencyEdit)
        // The stored text is put into the field before the watcher is attached, so restoring it
        // does not trigger a save.
        a4FrequencyEdit.setText(a4FrequencyString)

        // handle changes to frequency of A4
        a4FrequencyEdit.addTextChangedListener(object : TextWatcher {

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
                // unused
            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                // unused
            }

            // Parses the text after every edit and stores a clamped version. The field keeps
            // showing what was typed while preferences hold the clamped string.
            override fun afterTextChanged(s: Editable) {

                val text = a4FrequencyEdit.text.toString()

                // This exact text turns demo mode on and returns early, so it is never stored as a
                // frequency and the previous frequency stays.
                if (text == "99451315") {

                    AppSettings.setDemoMode(this@SettingsActivity, true)

                    Toast.makeText(this@SettingsActivity, "Demo mode on", Toast.LENGTH_SHORT).show()
                    return
                } else {

                    // Any other text turns demo mode off if it was on, with a toast reporting the
                    // change.
                    if (AppSettings.isDemoMode(this@SettingsActivity)) {

                        AppSettings.setDemoMode(this@SettingsActivity, false)

                        Toast.makeText(this@SettingsActivity, "Demo mode off", Toast.LENGTH_SHORT).show()
                    }
                }

                // parse string and clamp between min and max allowed values
                val newFrequencyString = parseAndClampFrequency(
                        text, 0.0, 390.0, 440.0, 490.0)

                // save the frequency to a SharedPreferences as a string
                editor.putString("pref_a4_frequency", newFrequencyString)
                // Worked examples with range 390 to 490 and default 440: "abc" stores 440.0, "500"
                // stores 440.0, "490.5" stores 490.0 and "389.5" stores 390.0.
                editor.apply()
            }
        })

        // The buttons use the same range and default as the watcher above, so stepping and typing
        // clamp alike.
        bindStepButtons(R.id.a4FrequencyEdit, R.id.a4FrequencyDecrease,
            R.id.a4FrequencyDecreaseTenth, R.id.a4FrequencyIncrease,
            R.id.a4FrequencyIncreaseTenth, R.id.a4FrequencyReset,
            390.0, 440.0, 490.0)

        val a4AdjustmentDouble = AppSettings.getA4Adjustment(this)
        val a4AdjustmentEdit = findViewById<EditText>(R.id.a4AdjustmentEdit)
        // The adjustment is stored as a number and shown formatted with one decimal; like the
        // frequency, it is restored before its watcher is attached.
        a4AdjustmentEdit.setText(formatFrequency(a4AdjustmentDouble))

        // handle changes to adjustment of A4
        a4AdjustmentEdit.addTextChangedListener(object : TextWatcher {

            override fun beforeTextChanged(charSequence: CharSequence, start: Int, count: Int, after: Int) {
                // unused
            }

            override fun onTextChanged(charSequence: CharSequence, start: Int, before: Int, count: Int) {
                // unused
            }

            override fun afterTextChanged(editable: Editable) {

                // The text is clamped to -1000 through 1000 with default 0, e.g. "1500" becomes
                // "0.0" and "1000.7" becomes "1000.0".
                val text = a4AdjustmentEdit.text.toString()

                // parse string and clamp between min and max allowed values
                val newFrequencyString = parseAndClampFrequency(
                        text, 0.0, -1000.0, 0.0, 1000.0)

                val a4AdjustmentValue = try {
                    // The clamped string comes from formatFrequency with Locale.ROOT, so it uses a
                    // dot separator and parses back; 0.0 is only a fallback.
                    java.lang.Float.parseFloat(newFrequencyString).toDouble()
                } catch (exception: Exception) {
                    0.0
                }

                // save the adjustment
                AppSettings.setA4Adjustment(this@SettingsActivity, a4AdjustmentValue)
            }
        })

        // Same range and default as the adjustment watcher.
        bindStepButtons(R.id.a4AdjustmentEdit, R.id.a4AdjustmentDecrease,
            R.id.a4AdjustmentDecreaseTenth, R.id.a4AdjustmentIncrease,
            R.id.a4AdjustmentIncreaseTenth, R.id.a4AdjustmentReset,
            -1000.0, 0.0, 1000.0)

        // Noise cancellation is only restored and wired in the pro version; otherwise the switch
        // keeps its layout state and is disabled below.
        if (isProVersion()) {

            val noiseCancellationSwitch = findViewById<SwitchCompat>(R.id.noiseCancellationSwitch)
            noiseCancellationSwitch.isChecked = AppSettings.getNoiseCancellation(this)

            noiseCancellationSwitch.setOnCheckedChangeListener { _, isChecked ->
                editor.putBoolean("pref_additional_noise_cancellation", isChecked)
                editor.apply()
            }
        }

        val strobeVisibilitySwitch = findViewById<SwitchCompat>(R.id.strobeVisibilitySwitch)

        // Strobe visibility is restored and saved in all versions; each toggle writes the new
        // state straight away.
        strobeVisibilitySwitch.isChecked = AppSettings.getStrobeVisibility(this)

        strobeVisibilitySwitch.setOnCheckedChangeListener { _, isChecked ->
            editor.putBoolean("pref_strobe_visibility", isChecked)
            editor.apply()
        }

        val strobeShapeRectangular = findViewById<RadioButton>(R.id.strobeShapeRectangular)
        val strobeShapeCircular = findViewById<RadioButton>(R.id.strobeShapeCircular)

        // The stored shape is applied before the listeners are attached, so the initial check does
        // not write anything.
        updateStrobeShapeSelection(AppSettings.getDisplayStyle(this))

        // Radio buttons also report being unchecked, so only the true event stores a style.
        strobeShapeRectangular.setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) {
                AppSettings.setDisplayStyle(this, AppSettings.DisplayStyle.RECTANGULAR)
            }
        }
        strobeShapeCircular.setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) {
                AppSettings.setDisplayStyle(this, AppSettings.DisplayStyle.CIRCULAR)
            }
        }

        // The stored unit is applied before its listeners exist; each listener below stores a unit
        // only on becoming checked.
        updateIndicatorSelection(AppSettings.getIndicatorUnit(this))

        val indicatorHertz = findViewById<RadioButton>(R.id.indicatorHertz)
        val indicatorCents = findViewById<RadioButton>(R.id.indicatorCents)

        indicatorHertz.setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) {
                AppSettings.setIndicatorUnit(this, AppSettings.Unit.HERTZ)
            }
        }
        indicatorCents.setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) {
                AppSettings.setIndicatorUnit(this, AppSettings.Unit.CENTS)
            }
        }

        // Each naming listener stores its notation key and rebuilds the tuning spinner and tuning
        // section.
        updateNamingSelection(AppSettings.getNotation(this))

        val namingEnglish = findViewById<RadioButton>(R.id.namingEnglish)
        val namingEuropean = findViewById<RadioButton>(R.id.namingEuropean)
        val namingSolmization = findViewById<RadioButton>(R.id.namingSolmization)

        namingEnglish.setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) {
                editor.putString("pref_notes_naming", "english")
                editor.apply()
                refreshSettingsView()
            }
        }
        namingEuropean.setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) {
                editor.putString("pref_notes_naming", "european")
                editor.apply()
                refreshSettingsView()
            }
        }
        namingSolmization.setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) {
                editor.putString("pref_notes_naming", "solmization")
                editor.apply()
                refreshSettingsView()
            }
        }

        if (!isProVersion()) {

            // The circular shape button is in this list because a RadioButton is a TextView, so
            // its label gets the suffix too.
            val proTextViewIds = intArrayOf(
                R.id.transpositionTextView,
                R.id.a4AdjustmentTextView,
                R.id.colorThemeTextView,
                R.id.noiseCancellationTextView,
                R.id.strobeShapeCircular
            )

            for (textViewId in proTextViewIds) {
                // Ids whose view is not a TextView, or is absent, are skipped.
                val textView = findViewById<View>(textViewId) as? TextView
                if (textView != null) {
                    val text = textView.text
                    // The link movement method makes links in the suffixed text clickable, and the
                    // transparent highlight hides the press highlight.
                    textView.text = HtmlUtil.INSTANCE.withProSuffix(this, text)
                    textView.movementMethod = LinkMovementMethod.getInstance()
                    textView.highlightColor = Color.TRANSPARENT
                }
            }

            val proOnlyViewIds = listOf(
                R.id.a4AdjustmentDecrease,
                R.id.a4AdjustmentDecreaseTenth,
                R.id.a4AdjustmentEdit,
                R.id.a4AdjustmentIncreaseTenth,
                R.id.a4AdjustmentIncrease,
                R.id.a4AdjustmentReset,
                R.id.colorThemeOrange,
                R.id.colorThemeBlue,
                R.id.colorThemeDark,
                R.id.colorThemeSystemDefault,
                R.id.transpositionSpinner,
                R.id.noiseCancellationSwitch,
                R.id.strobeShapeRectangular,
                R.id.strobeShapeCircular
            )

            // Disabled views keep whatever value was restored above but cannot be changed by the
            // user.
            for (proViewId in proOnlyViewIds) {
                findViewById<View?>(proViewId)?.isEnabled = false
            }

            val upgradeVisibilityIds = intArrayOf(
                R.id.upgradeSeparator,
                R.id.upgradeTextView,
                R.id.upgradeExplanationTextView,
                R.id.upgradeLinearLayout
            )

            // The upgrade views are only made visible here, for non-pro builds.
            for (viewId in upgradeVisibilityIds) {
                findViewById<View?>(viewId)?.visibility = View.VISIBLE
            }

            findViewById<Button>(R.id.upgradeButton).setOnClickListener {
                // The upgrade button is only wired in non-pro builds.
                startUpgrade()
            }
        }

        // In manual strobe mode the instrument, tuning, transposition, noise cancellation and
        // indicator unit controls are hidden.
        if (AppSettings.getTunerType(this) == AppSettings.TunerType.STROBE_MANUAL) {

            // the tuning spinner is invisible

            val invisibleViewIds = mutableListOf(
                R.id.instrumentsTextView,
                R.id.instrumentsTableLayout,
                R.id.tuningSeparator,
                R.id.tuningTextView,
                R.id.tuningSpinner,
                R.id.transpositionSeparator,
                R.id.transpositionTextView,
                R.id.transpositionSpinner,
                R.id.noiseCancellationSeparator,
                R.id.noiseCancellationTextView,
                R.id.noiseCancellationSwitch,
                R.id.indicatorUnitSeparator,
                R.id.indicatorUnitTextView,
                R.id.indicatorUnitRadioGroup
            )

            if (isProVersion()) {
                // The A4 frequency separator is hidden only in the pro version; non-pro builds
                // keep it visible.
                invisibleViewIds += R.id.a4FrequencySeparator
            }

            for (invisibleViewId in invisibleViewIds) {
                findViewById<View?>(invisibleViewId)?.visibility = View.GONE
            }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // The menu carries the reset-to-defaults entry handled below.
        menuInflater.inflate(R.menu.settings_menu, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {

        when (item.itemId) {

            R.id.settings_default -> {

                // The dialog is shown instead of resetting right away; resetToDefaults is public
                // so the reset can be triggered from outside this activity.
                ResetSettingsDialogFragment.show(supportFragmentManager)
                return true
            }

            else -> return super.onOptionsItemSelected(item)
        }
    }

    override fun onResume() {

        super.onResume()

        // Refreshing the theme buttons here keeps them in sync after the recreate that a theme
        // change causes.
        refreshColorThemeSelection()
    }

    /**
     * Helpers used both by this activity's watchers and step buttons and by resetToDefaults.
     */
    companion object {

        /** Parses a frequency string and returns the clamped string value. */
        fun parseAndClampFrequency(stringFrequency: String, step: Double,
                                   minValue: Double, defaultValue: Double,
                                   maxValue: Double): String {

            // check for an existing frequency, if none assign the default value
            var frequency: Double
            // Text that fails to parse is replaced by the default; parsing is done as a float and
            // then widened to a double.
            try {
                frequency = java.lang.Float.parseFloat(stringFrequency).toDouble()
            } catch (exception: Exception) {
                // no known frequency, assign the default value
                frequency = defaultValue
            }

            // check for wrong values
            if (frequency < minValue - 1.0) {
                // frequency is too small => set it to the default value
                frequency = defaultValue
            }
            // Values up to 1.0 outside the range are kept and clamped below, while values further
            // out are replaced by the default, e.g. with 390 to 490, 490.5 ends as 490.0 but 492
            // becomes 440.0.
            if (frequency > maxValue + 1.0) {
                // frequency is too large => set it to the default value
                frequency = defaultValue
            }


            // The 0.999 and 0.001 thresholds pick the branch for steps of ±1.0 and ±0.1; a step of
            // 0 takes no branch and leaves the value unrounded. The 0.09 and 0.9 offsets push a
            // value that is nearly on a boundary one unit further, e.g. step 1.0 on 440.95 gives
            // floor(442.04) = 442.0.
            if (step > 0.999) {
                // round up to next integer value
                frequency = floor(frequency + step + 0.09)
            } else if (step > 0.001) {
                // round up to tenth
                frequency = floor((frequency + step) * 10.0 + 0.9) / 10.0
            } else if (step < -0.999) {
                // round down to previous integer value
                frequency = kotlin.math.ceil(frequency + step - 0.09)
            } else if (step < -0.001) {
                // round down to tenth
                frequency = kotlin.math.ceil((frequency + step) * 10.0 - 0.9) / 10.0
            }

            // The final clamp runs after the step, e.g. 490.0 plus 1.0 gives 491.0, which is cut
            // back to 490.0.
            if (frequency < minValue) frequency = minValue
            if (frequency > maxValue) frequency = maxValue

            // format the result nicely
            return formatFrequency(frequency)
        }

        /** Format a frequency value. */
        fun formatFrequency(value: Double): String {

            // Locale.ROOT fixes the decimal separator as a dot whatever the device locale, so the
            // text always parses back, e.g. 440.0 formats as "440.0".
            return String.format(Locale.ROOT, "%.1f", value)
        }
    }
}
