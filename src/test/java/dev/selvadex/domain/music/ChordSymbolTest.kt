/*
 * Checks ChordSymbol parsing and canonical formatting, its conversion to and from ChordEvent's
 * root and bass columns, and the looser typed-text helpers obyChordSplit and isObyChordText.
 */
package dev.selvadex.domain.music

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** Lectura y escritura de acordes: ChordSymbol, sus columnas en ChordEvent y el texto tipeado. */
class ChordSymbolTest {

    @Test
    fun readsEveryPartAndWritesTheCanonicalForm() {
        // One input covers a sharp root, minor quality, a minor seventh, a flat-five tension and a
        // slash bass.
        val chord = ChordSymbol.parse("F#m7b5/C#")
        assertEquals(
            ChordSymbol("F#", ChordQuality.MINOR, ChordSeventh.MINOR, setOf(ChordTension.FLAT_FIVE), "C#"),
            chord,
        )
        // Formatting puts the tension in parentheses, so "b5" is written as "(b5)".
        assertEquals("F#m7(b5)/C#", chord.format())
        // Alias de lectura y minúsculas se escriben en forma canónica; la sus va tras la séptima.
        assertEquals("Cm7", ChordSymbol.parse("c min7").format())
        assertEquals("G7sus4", ChordSymbol.parse("Gsus7").format())
        // The 6 and 9 merge into "69", and the remaining tensions are listed in parentheses as
        // "b9" and "#11".
        assertEquals("C69(b9,#11)", ChordSymbol.parse("C6(9,b9,11)").format())
    }

    @Test
    fun refusesTextThatIsNotAChord() {
        // Each string breaks one rule: an unknown root letter, stacked accidentals, trailing text,
        // an unclosed parenthesis, and a bass that is not a note.
        for (text in listOf("H7", "C#b", "Cmaj7x", "C(9", "D/X")) {
            assertNull(text, ChordSymbol.parseOrNull(text))
        }
    }

    @Test
    fun chordEventColumnsRoundTripTheBass() {
        val event = ChordEvent(0, 0, "D", bassNote = "F#")
        val chord = event.chordSymbol()!!
        assertEquals("D/F#", chord.format())
        // toChordEventColumns gives back the same root and bass pair that the event stored.
        assertEquals("D" to "F#", chord.toChordEventColumns())
    }

    @Test
    fun typedChordTextAcceptsChordsAndMarkersOnly() {
        // Lowercase "bb" is read as the root B flat, and the rest is returned as the suffix.
        assertEquals("Bb" to "maj7", obyChordSplit("bbmaj7"))
        // "n.c." and "%" are accepted as markers even though they are not chords.
        for (text in listOf("Cmaj7", "n.c.", "%", "Am(9)")) assertTrue(text, isObyChordText(text))
        for (text in listOf("hola", "", "C(9", "Cbbb")) assertFalse(text, isObyChordText(text))
    }
}
