/*
 * Tests how TimelineBuilder flattens event items into elements of occurrences with start offsets
 * and lengths in MTU. It also covers per-pass cues, medley segments with repeats and transitions,
 * and where the effective tempo comes from. Content is resolved through a TimelineContent backed
 * by in-memory lists. An item that cannot be resolved or run makes the result Impossible, with
 * validation issues.
 */
package dev.selvadex.timing.timeline

import dev.selvadex.domain.identity.CueId
import dev.selvadex.domain.identity.EventId
import dev.selvadex.domain.identity.EventItemId
import dev.selvadex.domain.identity.MedleyId
import dev.selvadex.domain.identity.SectionId
import dev.selvadex.domain.identity.SegmentId
import dev.selvadex.domain.identity.SongId
import dev.selvadex.domain.music.Cue
import dev.selvadex.domain.music.CueCondition
import dev.selvadex.domain.music.CueDestination
import dev.selvadex.domain.music.CueOutput
import dev.selvadex.domain.music.CueScope
import dev.selvadex.domain.music.Duration
import dev.selvadex.domain.music.Event
import dev.selvadex.domain.music.EventItem
import dev.selvadex.domain.music.MeasureStructure
import dev.selvadex.domain.music.Medley
import dev.selvadex.domain.music.RepeatSpec
import dev.selvadex.domain.music.Section
import dev.selvadex.domain.music.SectionKind
import dev.selvadex.domain.music.Segment
import dev.selvadex.domain.music.Song
import dev.selvadex.domain.music.SourceRef
import dev.selvadex.domain.music.TargetRef
import dev.selvadex.domain.music.Tempo
import dev.selvadex.domain.music.TempoOrigin
import dev.selvadex.domain.music.TimeSignature
import dev.selvadex.domain.music.Transition
import dev.selvadex.domain.validation.ValidationIssue
import org.junit.Assert.assertEquals
import org.junit.Test

/** TimelineBuilder: canciones y popurrís aplanados en occurrences con sus posiciones en MTU. */
class TimelineBuilderTest {

    /**
     * By default a section is two measures of the default MeasureStructure, which the tests treat
     * as 4/4, so 32 MTU, played once.
     */
    private fun seccion(id: String, compases: Int = 2, repeat: Int = 1, cues: List<Cue> = emptyList(), estructura: MeasureStructure = MeasureStructure()) =
        Section(SectionId(id), SectionKind.VERSE, id, Duration.Measured(compases), estructura, RepeatSpec(repeat), cues = cues)

    /**
     * A song tempo of null makes the song a draft, as the last test checks.
     */
    private fun cancion(id: String, vararg secciones: Section, tempo: Tempo? = Tempo.of(120)) =
        Song(SongId(id), "Canción $id", secciones.toList(), tempo, null)

    private fun cue(id: String, condicion: CueCondition = CueCondition.Always) =
        Cue(CueId(id), CueScope.SECTION, CueDestination.NextBoundary, condicion, CueOutput(id))

    private fun construir(event: Event, songs: List<Song>, medleys: List<Medley> = emptyList(), overrides: Map<EventItemId, Tempo> = emptyMap()) =
        TimelineBuilder.build(event, object : TimelineContent {
            override fun medley(id: MedleyId) = medleys.firstOrNull { it.id == id }
            override fun song(id: SongId) = songs.firstOrNull { it.id == id }
            // songsOf returns each song that the medley's segments use, once, skipping ids that
            // are not in the list.
            override fun songsOf(medley: Medley) =
                medley.segments.mapNotNull { s -> songs.firstOrNull { it.id == s.source.songId } }.distinct()
        }, overrides)

    private fun evento(vararg targets: TargetRef) =
        Event(EventId("e"), "Concierto", targets.mapIndexed { i, t -> EventItem(EventItemId("i$i"), t) })

    /** (sección, pasada, inicio, largo) de cada occurrence. */
    private fun TimelineElement.posiciones() = occurrences.map { listOf(it.sectionId.value, it.index, it.startOffset, it.mtuLength) }

    @Test
    fun songWithRepeatsPlacesEveryPassAfterThePreviousOne() {
        // 4/4 con 4 subdivisiones: 16 MTU por compás; el final en 3/4: 12.
        val song = cancion(
            "s",
            seccion("intro"),
            seccion("coro", repeat = 2, cues = listOf(cue("¡Final!", CueCondition.OnLastPass))),
            seccion("final", compases = 1, estructura = MeasureStructure(TimeSignature(3, 4))),
        )
        // Positions: intro at 0 (2×16), two chorus passes at 32 and 64, and the 3/4 ending at 96,
        // lasting 12.
        val built = construir(evento(TargetRef.ToSong(song.id)), listOf(song)) as TimelineBuildResult.Built
        val element = built.timeline.elementAt(0)

        assertEquals(
            listOf(listOf("intro", 0, 0, 32), listOf("coro", 0, 32, 32), listOf("coro", 1, 64, 32), listOf("final", 0, 96, 12)),
            element.posiciones(),
        )
        // 96 + 12 = 108 MTU for the whole song.
        assertEquals(108, element.mtuLength)
        // La cue de la última pasada solo cae en la segunda vuelta del coro.
        assertEquals(listOf(0, 0, 1, 0), element.occurrences.map { it.cues.size })
        assertEquals(Tempo.of(120) to TempoOrigin.SONG, element.effectiveTempo to element.tempoOrigin)

        // An override keyed by the item id takes precedence over the song's 120 BPM.
        val live = construir(evento(TargetRef.ToSong(song.id)), listOf(song), overrides = mapOf(EventItemId("i0") to Tempo.of(90)))
        val liveElement = live.timelineOrNull()!!.elementAt(0)
        assertEquals(Tempo.of(90) to TempoOrigin.LIVE_OVERRIDE, liveElement.effectiveTempo to liveElement.tempoOrigin)
    }

    @Test
    fun medleyChainsSegmentsFromSeveralSongsWithTheirTransition() {
        val a = cancion("a", seccion("a1"), seccion("a2"), seccion("a3"))
        val b = cancion("b", seccion("b1"), seccion("b2"))
        val medley = Medley(
            MedleyId("m"),
            "Popurrí",
            listOf(
                Segment(
                    SegmentId("g1"),
                    SourceRef(a.id, SectionId("a2"), SectionId("a3")),
                    repeat = RepeatSpec(2),
                    transition = Transition.WithCue(cue("¡Cambio!")),
                ),
                Segment(SegmentId("g2"), SourceRef.wholeSong(b)),
            ),
            tempoOverride = Tempo.of(100),
        )
        // The range a2..a3 repeated twice gives four occurrences of 32 MTU each, at 0, 32, 64 and
        // 96. Song b follows at 128 and 160.
        val built = construir(evento(TargetRef.ToMedley(medley.id)), listOf(a, b), listOf(medley)) as TimelineBuildResult.Built
        val element = built.timeline.elementAt(0)

        // Every occurrence has pass index 0, including those of the segment's repeat, so the
        // repeat does not count section passes.
        assertEquals(
            listOf(
                listOf("a2", 0, 0, 32), listOf("a3", 0, 32, 32), listOf("a2", 0, 64, 32), listOf("a3", 0, 96, 32),
                listOf("b1", 0, 128, 32), listOf("b2", 0, 160, 32),
            ),
            element.posiciones(),
        )
        assertEquals(listOf("a", "a", "a", "a", "b", "b"), element.occurrences.map { it.sourceSongId.value })
        // La transición va en la última occurrence del primer segmento, como cue de transición.
        assertEquals(listOf(3), element.occurrences.indices.filter { element.occurrences[it].transition is Transition.WithCue })
        // The transition cue wins on that occurrence with scope MEDLEY_TRANSITION.
        assertEquals(CueScope.MEDLEY_TRANSITION, element.occurrences[3].winningCue?.scope)
        // The medley's tempoOverride of 100 replaces the songs' own 120.
        assertEquals(Tempo.of(100) to TempoOrigin.MEDLEY, element.effectiveTempo to element.tempoOrigin)
    }

    @Test
    fun eventWithUnresolvedOrDraftItemsIsImpossible() {
        val borrador = cancion("borrador", seccion("x"), tempo = null)
        // Item i0 points to a song that does not exist, and i1 to a song with no tempo.
        val result = construir(evento(TargetRef.ToSong(SongId("nada")), TargetRef.ToSong(borrador.id)), listOf(borrador))

        // Both problems are reported together, in item order, instead of stopping at the first.
        assertEquals(
            listOf(
                ValidationIssue.UnresolvedEventItem("e", "i0", "nada"),
                ValidationIssue.NonExecutableEventItem("e", "i1", "borrador"),
            ),
            (result as TimelineBuildResult.Impossible).validation.issues,
        )
    }
}
