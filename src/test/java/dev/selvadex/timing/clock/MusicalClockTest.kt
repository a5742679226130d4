/*
 * Drives MusicalClock with VirtualTimeSource over a one-song timeline from TimelineBuilder. A test
 * advances virtual time and then reads position, beat, offset and tempo. The same clock feeds
 * CueScheduler, which decides when the section's cue fires inside its anticipation window.
 */
package dev.selvadex.timing.clock

import dev.selvadex.domain.identity.CueId
import dev.selvadex.domain.identity.EventId
import dev.selvadex.domain.identity.EventItemId
import dev.selvadex.domain.identity.MedleyId
import dev.selvadex.domain.identity.SectionId
import dev.selvadex.domain.identity.SongId
import dev.selvadex.domain.music.Cue
import dev.selvadex.domain.music.CueAnticipation
import dev.selvadex.domain.music.CueCondition
import dev.selvadex.domain.music.CueDestination
import dev.selvadex.domain.music.CueOutput
import dev.selvadex.domain.music.CueScope
import dev.selvadex.domain.music.Duration
import dev.selvadex.domain.music.Event
import dev.selvadex.domain.music.EventItem
import dev.selvadex.domain.music.MeasureChange
import dev.selvadex.domain.music.Medley
import dev.selvadex.domain.music.Section
import dev.selvadex.domain.music.SectionKind
import dev.selvadex.domain.music.Song
import dev.selvadex.domain.music.TargetRef
import dev.selvadex.domain.music.Tempo
import dev.selvadex.domain.music.TimeSignature
import dev.selvadex.domain.ports.VirtualTimeSource
import dev.selvadex.timing.timeline.MusicalPosition
import dev.selvadex.timing.timeline.TimelineBuilder
import dev.selvadex.timing.timeline.TimelineContent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/**
 * MusicalClock sobre la Timeline de una canción a 120 BPM, 4 subdivisiones: 8 MTU por segundo.
 * La sección "a" tiene un compás de 4/4 (16 MTU) y otro de 3/4 (12 MTU); "b", dos de 4/4.
 */
class MusicalClockTest {

    /**
     * Time moves only through segundos, so each test controls exactly how much has elapsed.
     */
    private val tiempo = VirtualTimeSource()

    /**
     * An anticipation of 1 opens the cue window one measure before the section ends.
     */
    private val aviso = Cue(
        CueId("aviso"), CueScope.SECTION, CueDestination.NextBoundary, CueCondition.Always,
        CueOutput("Al coro"), CueAnticipation(1),
    )

    private val song = Song(
        SongId("s"),
        "Canción",
        listOf(
            Section(SectionId("a"), SectionKind.VERSE, "Verso", Duration.Measured(2, listOf(MeasureChange(1, TimeSignature(3, 4)))), cues = listOf(aviso)),
            Section(SectionId("b"), SectionKind.CHORUS, "Coro", Duration.Measured(2)),
        ),
        Tempo.of(120),
        null,
    )

    private val clock: MusicalClock = run {
        val event = Event(EventId("e"), "Ensayo", listOf(EventItem(EventItemId("i"), TargetRef.ToSong(song.id))))
        val timeline = TimelineBuilder.build(event, object : TimelineContent {
            override fun medley(id: MedleyId): Medley? = null
            override fun song(id: SongId) = song.takeIf { it.id == id }
            override fun songsOf(medley: Medley) = emptyList<Song>()
        }).timelineOrNull()!!
        // The clock gets the song through a map keyed by the song's id.
        MusicalClock(timeline, tiempo).also { it.attachSongs(mapOf(song.id to song)) }
    }

    /**
     * Seconds become nanoseconds, so 1.5 s advances 1_500_000_000.
     */
    private fun segundos(s: Double) = tiempo.advance((s * 1_000_000_000).toLong())

    @Test
    fun timeBecomesMeasureAndBeatThroughChangingMetre() {
        clock.play()
        segundos(1.0)
        assertEquals(MusicalPosition(0, 0, 0, 8), clock.position())
        // 8 MTU at 4 MTU per beat means two whole beats have passed, which is reported as beat 3
        // with fraction 0.0.
        assertEquals(3 to 0.0, clock.beatAndFraction())

        // 2,5 s = 20 MTU: el segundo compás (3/4) empieza en 16.
        segundos(1.5)
        // 20 - 16 leaves 4 MTU into measure 1.
        assertEquals(MusicalPosition(0, 0, 1, 4), clock.position())

        // 4 s = 32 MTU: la sección "a" dura 28, así que es el compás 0 de "b".
        segundos(1.5)
        assertEquals(SectionId("b"), clock.currentOccurrence.sectionId)
        // 32 - 28 leaves 4 MTU into measure 0 of section "b".
        assertEquals(MusicalPosition(0, 0, 0, 4), clock.position())
    }

    @Test
    fun tempoChangeKeepsThePositionAndRunsAtTheNewRate() {
        clock.play()
        segundos(1.0)
        clock.setTempo(Tempo.of(60))
        // After 1 s at 8 MTU/s, the tempo change keeps 8 as the offset from which the new rate
        // counts.
        assertEquals(8, clock.offset)

        // A 60 BPM son 4 MTU por segundo.
        segundos(2.0)
        assertEquals(Tempo.of(60), clock.effectiveTempo)
        // 8 + 2 s × 4 MTU/s = 16, the first MTU of the 3/4 measure.
        assertEquals(MusicalPosition(0, 0, 1, 0), clock.position())

        clock.pause()
        segundos(5.0)
        // Paused time does not move the offset, so it stays at 16 after 5 more seconds.
        assertEquals(16, clock.offset)
    }

    @Test
    fun cueFiresOnceInsideItsAnticipationWindow() {
        val scheduler = CueScheduler(clock)
        clock.play()
        // La ventana de "a" empieza un compás (16 MTU) antes de su fin (28): en 12.
        segundos(1.0)
        // At 1 s the clock is at 8 MTU, still before the window starts at 12.
        assertFalse(scheduler.evaluate().fire)

        segundos(1.0)
        val decision = scheduler.evaluate()
        // At 2 s the clock is at 16 MTU, inside the window of 12 to 28, so the cue fires.
        assertTrue(decision.fire)
        assertEquals(aviso, decision.cue)
        // Evaluating again at the same position does not fire again.
        assertFalse(scheduler.evaluate().fire)
    }
}
