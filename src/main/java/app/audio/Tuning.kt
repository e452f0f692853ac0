package app.audio

import android.app.Activity
import android.content.Context
import android.content.SharedPreferences
import android.widget.Button
import android.widget.TableLayout
import android.widget.TableRow
import androidx.preference.PreferenceManager
import app.html.AppSettings
import com.dordatia.strobe.R
import kotlin.math.log2
import kotlin.math.pow
import kotlin.math.roundToInt

/**
 * The current instrument and tuning with the reference pitch. Halftones are counted from A4
 * (index 0); frequencies follow the A4 setting shifted by the adjustment in cents.
 */
class Tuning(private val context: Context) {

    /** Listener of the instrument table: the chosen instrument key and its first tuning's id. */
    fun interface Callback {
        fun onResult(instrument: String, tuning: String)
    }

    private class TuningData(val id: String, val nameId: Int, notes: String,
                             val warning: Boolean = false, val transposition: Boolean = false) {
        /** The strings as halftones from A4, lowest first. */
        val strings = notes.split(" ").filter { it.isNotEmpty() }.map(::parseNote)
    }

    private class InstrumentData(val key: String, val nameId: Int, val tunings: List<TuningData>)

    private var instrument = INSTRUMENTS[0]
    private var tuning = instrument.tunings[0]
    private var a4Frequency = 440.0
    private var referenceFrequency = 440.0
    /** The current tuning's strings as halftones from A4, transposed. */
    private var strings = emptyList<Int>()
    private var notation = AppSettings.Notation.ENGLISH

    /** Reloads after any change of the settings; the preferences hold it only weakly. */
    private val settingsListener = SharedPreferences.OnSharedPreferenceChangeListener { _, _ -> load() }

    /** Reads the instrument, tuning, reference and naming from the settings again. */
    fun load() {
        val preferences = PreferenceManager.getDefaultSharedPreferences(context)
        instrument = findInstrument(AppSettings.getCurrentInstrument(preferences, "guitar"))
        tuning = findTuning(instrument, AppSettings.getCurrentTuning(preferences, "standard"))
        a4Frequency = AppSettings.getA4Frequency(context).toDoubleOrNull() ?: 440.0
        referenceFrequency = a4Frequency * 2.0.pow(AppSettings.getA4Adjustment(context) / 1200.0)
        val transposition = if (tuning.transposition) AppSettings.getTransposition(context) else 0
        strings = tuning.strings.map { it + transposition }
        notation = AppSettings.getNotation(context)
    }

    fun getReferenceFrequency() = referenceFrequency

    /** The frequency the indicator starts from, before any pitch is detected. */
    fun getCurrentFrequency() = referenceFrequency

    fun getTuningKey() = instrument.key

    fun getTitle(): String = context.getString(tuning.nameId)

    fun getName(): String = context.getString(instrument.nameId)

    fun getInstrumentName() = getName()

    fun getTuningName() = getTitle()

    fun getFrequency(halftone: Int) = getFrequencyAt(halftone)

    fun getFrequencyAt(halftone: Int) = referenceFrequency * 2.0.pow(halftone / 12.0)

    /** The halftone of a frequency, with its fraction; -Infinity for no pitch. */
    fun toHalftone(frequency: Double) = 12.0 * log2(frequency / referenceFrequency)

    fun getNearestIndex(frequency: Double) = toHalftone(frequency).roundToInt()

    fun findNearestIndex(frequency: Double) = getNearestIndex(frequency)

    /** Deviation from the nearest note in cents. */
    fun getCents(frequency: Double): Double {
        val halftone = toHalftone(frequency)
        return 100.0 * (halftone - halftone.roundToInt())
    }

    /** Within half a halftone of the range of the tone spinner, A0 to C8. */
    fun isWithinRange(frequency: Double) = toHalftone(frequency) in LOWEST - 0.5..HIGHEST + 0.5

    /**
     * The concert pitch adjustment in cents that makes the frequency the given note: against the
     * A4 setting alone, or against the adjusted reference.
     */
    fun createConcertPitch(frequency: Double, halftone: Int, fromAdjusted: Boolean): Double {
        val reference = if (fromAdjusted) referenceFrequency else a4Frequency
        return 1200.0 * log2(frequency / (reference * 2.0.pow(halftone / 12.0)))
    }

    @JvmOverloads
    fun getNoteName(halftone: Int, withOctave: Boolean = true) = noteName(notation, halftone, withOctave)

    fun getToneLabel(halftone: Int) = getNoteName(halftone)

    fun hasStrings() = tuning.strings.isNotEmpty()

    fun getStringNames() = strings.map { getNoteName(it) }

    fun getStringFrequencies() = strings.map { getFrequency(it) }.toDoubleArray()

    /** The current tuning's strings are highlighted on the indicator. */
    fun isHighlighted(halftone: Int) = halftone in strings

    companion object {
        private const val LOWEST = -48
        private const val HIGHEST = 39

        private val NAMES = mapOf(
            AppSettings.Notation.ENGLISH to "C C# D D# E F F# G G# A A# B",
            AppSettings.Notation.EUROPEAN to "C C# D D# E F F# G G# A B H",
            AppSettings.Notation.SOLMIZATION to "Do Do# Re Re# Mi Fa Fa# Sol Sol# La La# Si"
        ).mapValues { it.value.split(" ") }

        private val INSTRUMENTS = listOf(
            InstrumentData("guitar", R.string.instrument_guitar, listOf(
                TuningData("standard", R.string.tuning_standard, "E2 A2 D3 G3 B3 E4", transposition = true),
                TuningData("drop_d", R.string.tuning_drop_d, "D2 A2 D3 G3 B3 E4", transposition = true),
                TuningData("dadgad", R.string.tuning_dadgad, "D2 A2 D3 G3 A3 D4"),
                TuningData("open_g", R.string.tuning_open_g, "D2 G2 D3 G3 B3 D4"),
                TuningData("open_e", R.string.tuning_open_e, "E2 B2 E3 G#3 B3 E4", warning = true))),
            InstrumentData("bass", R.string.instrument_bass, listOf(
                TuningData("standard", R.string.tuning_standard, "E1 A1 D2 G2", transposition = true),
                TuningData("drop_d", R.string.tuning_drop_d, "D1 A1 D2 G2"),
                TuningData("five_strings", R.string.tuning_five_strings, "B0 E1 A1 D2 G2"))),
            InstrumentData("ukulele", R.string.instrument_ukulele, listOf(
                TuningData("standard", R.string.tuning_standard, "G4 C4 E4 A4"),
                TuningData("baritone", R.string.tuning_baritone, "D3 G3 B3 E4"))),
            InstrumentData("violin", R.string.instrument_violin, listOf(
                TuningData("standard", R.string.tuning_standard, "G3 D4 A4 E5", transposition = true))),
            InstrumentData("chromatic", R.string.instrument_chromatic, listOf(
                TuningData("standard", R.string.tuning_chromatic, "")))
        )

        lateinit var INSTANCE: Tuning

        fun getInstance() = INSTANCE

        fun getCurrent() = INSTANCE

        /** Builds the instance from the settings; MainActivity calls it before any other use. */
        fun init(context: Context) {
            val preferences = PreferenceManager.getDefaultSharedPreferences(context)
            if (::INSTANCE.isInitialized) preferences.unregisterOnSharedPreferenceChangeListener(INSTANCE.settingsListener)
            INSTANCE = Tuning(context.applicationContext).apply { load() }
            preferences.registerOnSharedPreferenceChangeListener(INSTANCE.settingsListener)
        }

        /** "E2" to its halftone from A4: the octave starts at C, A is its tenth note. */
        private fun parseNote(note: String): Int {
            val index = NAMES.getValue(AppSettings.Notation.ENGLISH).indexOf(note.dropLast(1))
            return (note.last() - '4') * 12 + index - 9
        }

        private fun noteName(notation: AppSettings.Notation, halftone: Int, withOctave: Boolean): String {
            val name = NAMES.getValue(notation)[Math.floorMod(halftone + 9, 12)]
            return if (withOctave) name + (4 + Math.floorDiv(halftone + 9, 12)) else name
        }

        fun getNoteName(context: Context, halftone: Int, withOctave: Boolean) =
            noteName(AppSettings.getNotation(context), halftone, withOctave)

        private fun findInstrument(key: String) = INSTRUMENTS.firstOrNull { it.key == key } ?: INSTRUMENTS[0]

        private fun findTuning(instrument: InstrumentData, id: String) =
            instrument.tunings.firstOrNull { it.id == id } ?: instrument.tunings[0]

        private fun tuningOf(instrument: String, tuning: String) = findTuning(findInstrument(instrument), tuning)

        fun hasWarning(instrument: String, tuning: String) = tuningOf(instrument, tuning).warning

        fun hasTransposition(instrument: String, tuning: String) = tuningOf(instrument, tuning).transposition

        /** The spinner names, each with the strings in the current naming. */
        fun getTuningNames(context: Context, instrument: String) =
            findInstrument(instrument).tunings.map { tuning ->
                val notes = tuning.strings.joinToString(" ") { getNoteName(context, it, false) }
                context.getString(tuning.nameId) + if (notes.isEmpty()) "" else " ($notes)"
            }

        fun getTuningIndex(instrument: String, tuning: String) =
            findInstrument(instrument).tunings.indexOf(tuningOf(instrument, tuning))

        fun getTuningId(instrument: String, position: Int) = findInstrument(instrument).tunings[position].id

        /** One entry per label; entry i shifts the strings by i - offset halftones. */
        fun getTranspositionList(context: Context, labels: Array<CharSequence>, instrument: String,
                                 tuning: String, offset: Int) =
            labels.mapIndexed { i, label ->
                val notes = tuningOf(instrument, tuning).strings
                    .joinToString(" ") { getNoteName(context, it + i - offset, false) }
                "$label ($notes)"
            }

        /** Adds a button per instrument; a click hands on the instrument and its first tuning. */
        fun addInstruments(activity: Activity, tableLayout: TableLayout, callback: Callback) {
            INSTRUMENTS.chunked(2).forEach { pair ->
                val row = TableRow(activity)
                pair.forEach { instrument ->
                    row.addView(Button(activity).apply {
                        setText(instrument.nameId)
                        setOnClickListener { callback.onResult(instrument.key, instrument.tunings[0].id) }
                    })
                }
                tableLayout.addView(row)
            }
        }
    }
}
