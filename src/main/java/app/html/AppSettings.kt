/*
 * Reads and writes the app's settings in the default shared preferences, one key per setting. Each
 * getter supplies its own default for a missing key, so nothing has to be written first. Enum
 * settings are stored by constant name through getEnum and setEnum, and the A4 adjustment as the
 * raw bits of a double. The other settings are plain strings, booleans and ints. Every write goes
 * through apply, so memory is updated at once and the disk later. Several functions only forward
 * to another getter or setter under a second name.
 */
package app.html

import android.content.Context
import android.content.SharedPreferences
import androidx.preference.PreferenceManager

/**
 * The app's settings, kept in the default SharedPreferences under the keys that SettingsActivity
 * and MainActivity write.
 */
object AppSettings {

    /**
     * These settings are saved by constant name, so renaming or removing a constant makes a saved
     * value fall back to its getter's default.
     */
    enum class TunerType { METRONOME, STROBE, STROBE_MANUAL }

    enum class DisplayStyle { RECTANGULAR, CIRCULAR }

    enum class ThemeMode { ORANGE, BLUE, DARK, SYSTEM_DEFAULT }

    enum class Unit { CENTS, HERTZ }

    enum class Notation { ENGLISH, EUROPEAN, SOLMIZATION }

    /**
     * Because of the !!, any call with a null context throws NullPointerException.
     */
    private fun prefs(context: Context?): SharedPreferences =
        PreferenceManager.getDefaultSharedPreferences(context!!)

    /**
     * Passing default.name means a missing key reads back as the default's own name.
     */
    private fun <T : Enum<T>> getEnum(context: Context?, key: String, default: T): T {
        val name = prefs(context).getString(key, default.name)
        // Looks the stored name up among the enum's constants. A name that no constant has yields
        // the default: for example, "SQUARE" saved under the display style key gives CIRCULAR.
        return default.declaringJavaClass.enumConstants!!.firstOrNull { it.name == name } ?: default
    }

    /**
     * apply writes asynchronously, but a following getEnum already sees the new name.
     */
    private fun setEnum(context: Context?, key: String, value: Enum<*>) =
        prefs(context).edit().putString(key, value.name).apply()

    /**
     * Takes the preferences directly instead of a context; the elvis covers a null stored string.
     */
    fun getCurrentInstrument(preferences: SharedPreferences, default: String): String =
        preferences.getString("pref_current_instrument", default) ?: default

    fun getCurrentTuning(preferences: SharedPreferences, default: String): String =
        preferences.getString("pref_current_tuning", default) ?: default

    /** The A4 frequency as the string SettingsActivity stores. */
    fun getA4Frequency(context: Context?): String =
        prefs(context).getString("pref_a4_frequency", "440.0") ?: "440.0"

    /** The concert pitch adjustment in cents, stored as the bits of a double. */
    fun getA4Adjustment(context: Context?): Double =
        Double.fromBits(prefs(context).getLong("pref_a4_adjustment", 0.0.toBits()))

    /**
     * Storing the double's bits in a long keeps the value exact.
     */
    fun setA4Adjustment(context: Context?, cents: Double) =
        prefs(context).edit().putLong("pref_a4_adjustment", cents.toBits()).apply()

    /**
     * Same value as getA4Adjustment, under a second name.
     */
    fun getCentsOffset(context: Context?) = getA4Adjustment(context)

    /**
     * Writes the same key as setA4Adjustment.
     */
    fun setAdjustment(context: Context?, cents: Double) = setA4Adjustment(context, cents)

    fun getNoiseCancellation(context: Context?) =
        prefs(context).getBoolean("pref_additional_noise_cancellation", false)

    /**
     * Defaults to true, so the strobe shows until it is turned off.
     */
    fun getStrobeVisibility(context: Context?) = prefs(context).getBoolean("pref_strobe_visibility", true)

    fun isStrobeHidden(context: Context?) = !getStrobeVisibility(context)

    /** Flips the strobe visibility and returns whether the strobe is now hidden. */
    fun toggleStrobeHidden(context: Context?): Boolean {
        // This is the new hidden state. For example, a stored visibility of true gives
        // isStrobeHidden false, so hidden is true, visibility false is saved, and true is
        // returned.
        val hidden = !isStrobeHidden(context)
        prefs(context).edit().putBoolean("pref_strobe_visibility", !hidden).apply()
        return hidden
    }

    /** English in English-speaking locales, solmization in Romance ones, European elsewhere. */
    fun getDefaultNotation(context: Context?): Notation =
        when (AboutUtil.INSTANCE.getLocale(context!!).language) {
            "en", "ko", "zh" -> Notation.ENGLISH
            "ca", "es", "fr", "it", "pt", "tr", "uk" -> Notation.SOLMIZATION
            else -> Notation.EUROPEAN
        }

    /**
     * Only these three exact lowercase strings are recognised. A missing value or any other string
     * falls back to the locale-based default, which is computed on each call and never saved.
     */
    fun getNotation(context: Context?): Notation =
        when (prefs(context).getString("pref_notes_naming", null)) {
            "english" -> Notation.ENGLISH
            "european" -> Notation.EUROPEAN
            "solmization" -> Notation.SOLMIZATION
            else -> getDefaultNotation(context)
        }

    fun getDisplayStyle(context: Context?) = getEnum(context, "pref_display_style", DisplayStyle.CIRCULAR)

    fun setDisplayStyle(context: Context?, style: DisplayStyle) = setEnum(context, "pref_display_style", style)

    fun getIndicatorUnit(context: Context?) = getEnum(context, "pref_indicator_unit", Unit.CENTS)

    fun setIndicatorUnit(context: Context?, unit: Unit) = setEnum(context, "pref_indicator_unit", unit)

    fun getUnit(context: Context?) = getIndicatorUnit(context)

    /** Switches between cents and hertz and returns the stored unit. */
    fun toggleUnit(context: Context?): Unit {
        // Any unit other than CENTS becomes CENTS. For example, CENTS stored gives HERTZ written
        // and returned.
        val unit = if (getIndicatorUnit(context) == Unit.CENTS) Unit.HERTZ else Unit.CENTS
        setIndicatorUnit(context, unit)
        return unit
    }

    fun getThemeMode(context: Context?) = getEnum(context, "pref_theme_mode", ThemeMode.SYSTEM_DEFAULT)

    fun setThemeMode(context: Context?, mode: ThemeMode) = setEnum(context, "pref_theme_mode", mode)

    fun getTunerType(context: Context?) = getEnum(context, "pref_tuner_type", TunerType.STROBE)

    fun setTunerType(context: Context?, type: TunerType) = setEnum(context, "pref_tuner_type", type)

    /**
     * No range is enforced here or in the other int settings: setters store any value as given and
     * getters return it unchanged.
     */
    fun getTransposition(context: Context?) = prefs(context).getInt("pref_transposition", 0)

    fun setTransposition(context: Context?, halftones: Int) =
        prefs(context).edit().putInt("pref_transposition", halftones).apply()

    fun isDemoMode(context: Context?) = prefs(context).getBoolean("pref_demo_mode", false)

    fun setDemoMode(context: Context?, on: Boolean) = prefs(context).edit().putBoolean("pref_demo_mode", on).apply()

    /** The reference (demo) mode that the settings code switches. */
    fun isReferenceMode(context: Context?) = isDemoMode(context)

    /**
     * Defaults to true, whereas demo mode defaults to false.
     */
    fun isNearestMode(context: Context?) = prefs(context).getBoolean("pref_nearest_mode", true)

    fun setNearestMode(context: Context?, nearest: Boolean) =
        prefs(context).edit().putBoolean("pref_nearest_mode", nearest).apply()

    fun getToneIndex(context: Context?) = prefs(context).getInt("pref_tone_index", 0)

    fun setToneIndex(context: Context?, index: Int) = prefs(context).edit().putInt("pref_tone_index", index).apply()

    /**
     * With nothing stored, the metronome reads 120 bpm, 4 beats per bar and 1 click per beat.
     */
    fun getTempo(context: Context?) = prefs(context).getInt("pref_metronome_tempo", 120)

    fun setTempo(context: Context?, bpm: Int) = prefs(context).edit().putInt("pref_metronome_tempo", bpm).apply()

    fun getBeatsPerBar(context: Context?) = prefs(context).getInt("pref_metronome_beats_per_bar", 4)

    fun setBeatsPerBar(context: Context?, beats: Int) =
        prefs(context).edit().putInt("pref_metronome_beats_per_bar", beats).apply()

    fun getClicksPerBeat(context: Context?) = prefs(context).getInt("pref_metronome_clicks_per_beat", 1)

    fun setClicksPerBeat(context: Context?, clicks: Int) =
        prefs(context).edit().putInt("pref_metronome_clicks_per_beat", clicks).apply()

    /** Turns the rating prompts off for good. */
    fun disableRating(context: Context?) =
        prefs(context).edit().putBoolean("pref_ask_for_rating", false).apply()
}
