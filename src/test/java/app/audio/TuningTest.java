/*
 * Tests Tuning under Robolectric, with preferences written to the default SharedPreferences before
 * each lookup. The tuning helper stores the A4 frequency string and the adjustment, re-runs
 * Tuning.init and returns the current tuning, so each call replaces what earlier calls set. The
 * naming preference takes effect between getNoteName calls without init.
 */
package app.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import androidx.preference.PreferenceManager;

import com.dordatia.strobe.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;

import app.html.AppSettings;

@RunWith(RobolectricTestRunner.class)
public class TuningTest {

    private final Context context = RuntimeEnvironment.getApplication();

    private Tuning tuning(String a4, double adjustment) {
        // commit rather than apply, so the value is stored before init runs.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("pref_a4_frequency", a4).commit();
        AppSettings.INSTANCE.setA4Adjustment(context, adjustment);
        Tuning.Companion.init(context);
        return Tuning.Companion.getCurrent();
    }

    @Test
    public void noteNamesFollowTheNotation() {
        // Indices count semitones from A4: 0 is A4, -57 is C0 and 50 is B8; the boolean adds the
        // octave number.
        assertEquals("A4", Tuning.Companion.getNoteName(context, 0, true));
        assertEquals("C0", Tuning.Companion.getNoteName(context, -57, true));
        assertEquals("B8", Tuning.Companion.getNoteName(context, 50, true));
        assertEquals("A#", Tuning.Companion.getNoteName(context, -11, false));
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("pref_notes_naming", "european").commit();
        // European naming calls the semitone below C4 H3 and the one below that B3.
        assertEquals("H3", Tuning.Companion.getNoteName(context, -10, true));
        assertEquals("B3", Tuning.Companion.getNoteName(context, -11, true));
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("pref_notes_naming", "solmization").commit();
        // -25 is G#2, written Sol#2 in solmization.
        assertEquals("Sol#2", Tuning.Companion.getNoteName(context, -25, true));
    }

    @Test
    public void nearestNoteAndCentsFollowTheAdjustedReference() {
        Tuning plain = tuning("440.0", 0);
        assertEquals(0, plain.getNearestIndex(445));
        // 1200·log2(445/440) is about 19.56 cents.
        assertEquals(19.56, plain.getCents(445), 0.01);
        assertEquals(-12, plain.getNearestIndex(220));
        // 442 against 440 is 1200·log2(442/440), about 7.85 cents.
        assertEquals(7.85, plain.createConcertPitch(442, 0, false), 0.01);
        // The lower bound of the range lies between 26 and 27 Hz, and 0 is outside it.
        assertTrue(plain.isWithinRange(27.0));
        assertFalse(plain.isWithinRange(26.0));
        assertFalse(plain.isWithinRange(0));

        Tuning adjusted = tuning("442.0", 10);
        // An adjustment of +10 cents scales 442 Hz by 2^(10/1200), to about 444.56 Hz.
        assertEquals(442 * Math.pow(2, 10 / 1200.0), adjusted.getReferenceFrequency(), 1e-9);
        assertEquals(-10.0, adjusted.getCents(442), 1e-6);
        // The boolean decides whether the adjustment counts: with true, 442 reads -10 cents; with
        // false, 0.
        assertEquals(-10.0, adjusted.createConcertPitch(442, 0, true), 1e-6);
        assertEquals(0.0, adjusted.createConcertPitch(442, 0, false), 1e-6);
    }

    @Test
    public void transpositionListAndStringsShiftTogether() {
        CharSequence[] labels = context.getResources().getTextArray(R.array.transposition_frets);
        List<String> list = Tuning.Companion.getTranspositionList(context, labels, "guitar", "standard", 5);
        // Entry 5 is no transposition and entry 7 is a capo at fret 2, so each entry is one fret.
        assertEquals(11, list.size());
        assertEquals("None (E A D G B E)", list.get(5));
        assertEquals("Capo at fret 2 (F# B E A C# F#)", list.get(7));
        assertTrue(Tuning.Companion.hasTransposition("guitar", "standard"));
        assertFalse(Tuning.Companion.hasTransposition("guitar", "open_g"));
        assertTrue(Tuning.Companion.hasWarning("guitar", "open_e"));

        // A transposition of 2 raises every string two semitones: E2 at 82.41 Hz becomes F#2 at
        // 92.50 Hz.
        AppSettings.INSTANCE.setTransposition(context, 2);
        Tuning guitar = tuning("440.0", 0);
        assertEquals(Arrays.asList("F#2", "B2", "E3", "A3", "C#4", "F#4"), guitar.getStringNames());
        assertEquals(92.50, guitar.getStringFrequencies()[0], 0.01);
        // -27 is F#2, the lowest transposed string; -29 is E2, which is not highlighted.
        assertTrue(guitar.isHighlighted(-27));
        assertFalse(guitar.isHighlighted(-29));
    }
}
