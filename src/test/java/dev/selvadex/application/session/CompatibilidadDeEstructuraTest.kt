/*
 * Compares pairs of local and director copies and reports a conflict only when the playable
 * structure differs. conflictos takes song pairs and, optionally, medley pairs, each ordered
 * (local, director). It returns hay, plus the lists canciones and popurris. mensaje turns that
 * result into text that shows both forms of the first conflict and counts the rest.
 */
package dev.selvadex.application.session

import dev.selvadex.application.presentation.defaultCue
import dev.selvadex.domain.identity.MedleyId
import dev.selvadex.domain.identity.SectionId
import dev.selvadex.domain.identity.SegmentId
import dev.selvadex.domain.identity.SongId
import dev.selvadex.domain.music.Duration
import dev.selvadex.domain.music.MeasureChange
import dev.selvadex.domain.music.Medley
import dev.selvadex.domain.music.RepeatSpec
import dev.selvadex.domain.music.Section
import dev.selvadex.domain.music.SectionKind
import dev.selvadex.domain.music.Segment
import dev.selvadex.domain.music.Song
import dev.selvadex.domain.music.SourceRef
import dev.selvadex.domain.music.Tempo
import dev.selvadex.domain.music.TimeSignature
import dev.selvadex.domain.music.Transition
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** Whether a musician's copy has the same structure as the director's. */
class CompatibilidadDeEstructuraTest {

    private val intro = Section(SectionId("intro"), SectionKind.INTRO, "Intro", Duration.Measured(4))
    private val coro = Section(SectionId("coro"), SectionKind.CHORUS, "Coro", Duration.Measured(8), repeat = RepeatSpec(2))
    private val song = Song(SongId("s"), "Cielito", listOf(intro, coro), Tempo.of(100), null)
    private val medley = Medley(
        MedleyId("m"), "Popurrí",
        listOf(Segment(SegmentId("a"), SourceRef(song.id, intro.id, coro.id))),
    )

    @Test
    fun titlesNotesAndTempoDoNotMakeAConflict() {
        // Title, base tempo and notes all change here, and the medley is renamed. None of these
        // count as structure.
        val retitled = song.copy(title = "Cielito lindo", baseTempo = Tempo.of(120), notes = "en Re")
        val conflicto = CompatibilidadDeEstructura.conflictos(
            listOf(song to retitled),
            listOf(medley to medley.copy(title = "Otro nombre")),
        )
        assertFalse(conflicto.hay)
    }

    @Test
    fun sectionsRepeatsTimeChangesAndTransitionsMakeAConflict() {
        // Each variant differs from the local song in one way only: section order, repeat count, a
        // time-signature change, or an open duration. Each one must yield exactly one song
        // conflict.
        val changes = listOf(
            song.copy(sections = listOf(coro, intro)),
            song.copy(sections = listOf(intro, coro.copy(repeat = RepeatSpec(3)))),
            song.copy(sections = listOf(intro, coro.copy(duration = Duration.Measured(8, listOf(MeasureChange(4, TimeSignature(3, 4))))))),
            song.copy(sections = listOf(intro, coro.copy(duration = Duration.Open))),
        )
        for (delDirector in changes) {
            assertEquals(1, CompatibilidadDeEstructura.conflictos(listOf(song to delDirector)).canciones.size)
        }

        val segment = medley.segments.single()
        // Each variant changes one structural field of the only segment: the transition kind, the
        // silence, the cue, the repeat, or the section range.
        val medleyChanges = listOf(
            medley.copy(segments = listOf(segment.copy(transition = Transition.Manual))),
            medley.copy(segments = listOf(segment.copy(transition = Transition.WithSilence(2)))),
            medley.copy(segments = listOf(segment.copy(transition = Transition.WithCue(defaultCue("c", "Cambio", null))))),
            medley.copy(segments = listOf(segment.copy(repeat = RepeatSpec(2)))),
            medley.copy(segments = listOf(segment.copy(source = SourceRef(song.id, coro.id, coro.id)))),
        )
        for (delDirector in medleyChanges) {
            assertEquals(1, CompatibilidadDeEstructura.conflictos(emptyList(), listOf(medley to delDirector)).popurris.size)
        }
        // The length of a silence counts too.
        val silencioMasLargo = medley.copy(segments = listOf(segment.copy(transition = Transition.WithSilence(3))))
        // The local side here is medleyChanges[1], whose silence is 2, so the only difference is
        // the silence length, 2 against 3.
        assertEquals(1, CompatibilidadDeEstructura.conflictos(emptyList(), listOf(medleyChanges[1] to silencioMasLargo)).popurris.size)
    }

    @Test
    fun messageNamesTheDirectorsCopyInWordsAndCountsTheRest() {
        val delDirector = song.copy(title = "Cielito (director)", sections = listOf(intro, coro.copy(repeat = RepeatSpec(3))))
        // Each "Otra" pair differs, [intro] against [coro], so with Cielito there are four
        // conflicting songs.
        val otras = (1..3).map { n ->
            Song(SongId("o$n"), "Otra $n", listOf(intro), Tempo.of(100), null) to
                Song(SongId("o$n"), "Otra $n", listOf(coro), Tempo.of(100), null)
        }
        val conflicto = CompatibilidadDeEstructura.conflictos(listOf(song to delDirector) + otras)
        // first() is Cielito, the pair passed first.
        val primera = conflicto.canciones.first()
        assertEquals("Cielito (director)", primera.titulo)
        // A section with no RepeatSpec is shown as "× 1 pasada" (singular). The chorus, with
        // RepeatSpec(2), is shown as "× 2 pasadas".
        assertEquals("Intro: 4 compases × 1 pasada + Coro: 8 compases × 2 pasadas", primera.formaLocal)
        assertEquals("Intro: 4 compases × 1 pasada + Coro: 8 compases × 3 pasadas", primera.formaDelDirector)

        val mensaje = CompatibilidadDeEstructura.mensaje(conflicto)
        assertTrue(mensaje.contains("«Cielito (director)»: en tu aparato ${primera.formaLocal}; en el del director ${primera.formaDelDirector}"))
        // There are four conflicts and the text ends with "Y 1 más", and the fourth song, Otra 3,
        // is not named.
        assertTrue(mensaje.contains("Y 1 más"))
        assertFalse(mensaje.contains("Otra 3"))
    }
}
