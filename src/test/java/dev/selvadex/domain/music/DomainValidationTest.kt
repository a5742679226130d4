/*
 * Checks the music-domain rules at two levels: the Section constructor throws on a chord past its
 * last measure, while Song.validate and Medley.validate collect ValidationIssue values without
 * throwing. seccion builds a verse in 3/4 that lasts two measures by default, so only measures 0
 * and 1 are valid. The medley checks pass a song lookup to validate, so a test can stand in for a
 * missing song by returning null.
 */
package dev.selvadex.domain.music

import dev.selvadex.domain.identity.MedleyId
import dev.selvadex.domain.identity.SectionId
import dev.selvadex.domain.identity.SegmentId
import dev.selvadex.domain.identity.SongId
import dev.selvadex.domain.validation.ValidationIssue
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Test

/** Las reglas del dominio que rechazan una sección rota y lo que depende de ella. */
class DomainValidationTest {

    /**
     * The id string also serves as the section's name.
     */
    private fun seccion(id: String, duracion: Duration = Duration.Measured(2), chords: List<ChordEvent> = emptyList()) =
        Section(SectionId(id), SectionKind.VERSE, id, duracion, MeasureStructure(TimeSignature(3, 4)), chords = chords)

    @Test
    fun sectionRefusesAChordPastItsLastMeasure() {
        assertThrows(IllegalArgumentException::class.java) {
            // Measure index 2 is past measures 0 and 1, so construction fails.
            seccion("a", chords = listOf(ChordEvent(2, 0, "C")))
        }
    }

    @Test
    fun songReportsAChordPastTheEndOfItsMeasure() {
        // 3/4 con 4 subdivisiones: 12 MTU por compás, así que la posición 12 ya no cabe.
        val song = Song(SongId("s"), "Vals", listOf(seccion("a", chords = listOf(ChordEvent(1, 12, "G7")))), Tempo.of(90), null)
        // The issue names the song and section ids along with the chord's measure and position.
        assertEquals(listOf(ValidationIssue.ChordOutsideMeasure("s", "a", 1, 12, 12)), song.validate().issues)

        val borrador = Song(SongId("b"), "Borrador", emptyList(), null, null)
        // A song with no sections and no tempo reports both codes at once, and is not executable.
        assertEquals(setOf("song.missing_sections", "song.missing_base_tempo"), borrador.validate().codes())
        assertFalse(borrador.isExecutable())
    }

    @Test
    fun medleyRefusesAnOpenSectionBeforeItsEnd() {
        // The open section comes first in the song, so a segment that starts at libre has material
        // after it.
        val song = Song(SongId("s"), "Jam", listOf(seccion("libre", Duration.Open), seccion("coro")), Tempo.of(100), null)
        fun medley(vararg desde: String) = Medley(
            MedleyId("m"),
            "Popurrí",
            desde.mapIndexed { i, id -> Segment(SegmentId("g$i"), SourceRef(song.id, SectionId(id), SectionId(id))) },
        )

        assertEquals(
            listOf(ValidationIssue.OpenSectionInsideMedley("m", "g0", "libre")),
            medley("libre", "coro").validate { song }.issues,
        )
        // With the open section last, nothing follows it, so no issue is reported.
        assertEquals(emptyList<ValidationIssue>(), medley("coro", "libre").validate { song }.issues)
        assertEquals(
            listOf(ValidationIssue.UnresolvedSongReference("m", "g0", "s")),
            medley("coro").validate { null }.issues,
        )
    }
}
