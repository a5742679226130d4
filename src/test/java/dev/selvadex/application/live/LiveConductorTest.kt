/*
 * Drives LiveConductor on a concert that LiveSessionGateway opens from a real Room database. Time
 * comes from a VirtualTimeSource that only the test advances, and sound goes to a SilentTimeAudio
 * that records scheduled clicks and played tones. Each test steps time forward in 10 ms
 * increments, calling tick() after each step. It then asserts on the returned LiveState and the
 * recorded audio: count-in, sections, chords, cues, tempo, waits between items, navigation and
 * release. The last test feeds every tick's state to an ExecutionRecorder and reads the outcome
 * back from the statistics repository.
 */
package dev.selvadex.application.live

import androidx.test.ext.junit.runners.AndroidJUnit4
import dev.selvadex.application.live.RepertorioDeDirecto.concierto
import dev.selvadex.application.live.RepertorioDeDirecto.popurri
import dev.selvadex.application.live.RepertorioDeDirecto.son
import dev.selvadex.application.live.RepertorioDeDirecto.tonoDelCoro
import dev.selvadex.application.port.SilentTimeAudio
import dev.selvadex.application.stats.ExecutionPosition
import dev.selvadex.application.stats.ExecutionRecorder
import dev.selvadex.data.abrirObyDatabase
import dev.selvadex.data.repository.RoomEventRepository
import dev.selvadex.data.repository.RoomMedleyRepository
import dev.selvadex.data.repository.RoomSongRepository
import dev.selvadex.data.repository.RoomStatisticsRepository
import dev.selvadex.domain.identity.EventId
import dev.selvadex.domain.identity.EventItemId
import dev.selvadex.domain.identity.SongId
import dev.selvadex.domain.music.ClickAccent
import dev.selvadex.domain.music.Event
import dev.selvadex.domain.music.EventItem
import dev.selvadex.domain.music.TargetRef
import dev.selvadex.domain.music.TempoOrigin
import dev.selvadex.domain.ports.VirtualTimeSource
import dev.selvadex.timing.clock.PlaybackState
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

/** El motor de directo sobre un concierto abierto por LiveSessionGateway desde la base real. */
@RunWith(AndroidJUnit4::class)
class LiveConductorTest {

    private val db = abrirObyDatabase()
    /**
     * The gateway gets this same clock, so the conductor's time moves only when the test calls
     * advance.
     */
    private val tiempo = VirtualTimeSource()
    /**
     * Metronome and cues are both enabled so that clicks and cue tones reach scheduledClicks and
     * playedToneSpecs.
     */
    private val audio = SilentTimeAudio(metronomeEnabled = true, cuesEnabled = true)
    private val gateway = LiveSessionGateway(RoomEventRepository(db), RoomSongRepository(db), RoomMedleyRepository(db), tiempo)

    @After
    fun cerrar() = db.close()

    /**
     * Saves the shared test repertoire before every open, then asks the gateway for the event. The
     * result may be Ready or NotExecutable.
     */
    private fun abrir(eventId: EventId = concierto.id): LiveOpenResult = runBlocking {
        RepertorioDeDirecto.guardarEn(db)
        gateway.open(eventId, audio)
    }

    /**
     * The cast fails if the concert opens as NotExecutable.
     */
    private fun conductor(): LiveConductor = (abrir() as LiveOpenResult.Ready).session.conductor

    /** Avanza el reloj virtual hasta [ms] con un tic cada 10 ms, como el bucle de la pantalla. */
    private fun LiveConductor.correrHasta(ms: Long): LiveState {
        // Ticks until the clock reaches ms. If ms has already passed, no tick runs and the current
        // state is returned as it is.
        while (tiempo.nanoTime() < ms * MS) {
            tiempo.advance(10 * MS)
            tick()
        }
        return currentState()
    }

    @Test
    fun concertCountsInThenPlaysThroughSectionsAndItemsToTheEnd() {
        val c = conductor()
        c.compasesDePrecuenta = PrecuentaDeCompases.UNO
        assertTrue(c.play())
        assertEquals(LivePreCount(1, 4), c.currentState().preCount)
        // Count-in beats are 500 ms apart, so beat 1 falls at 0, beat 2 at 500 and beat 3 at 1 000
        // ms.
        assertEquals(LivePreCount(3, 4), c.correrHasta(1_000).preCount)

        var s = c.correrHasta(2_600)
        assertNull(s.preCount)
        // The four count-in beats end at 2 000 ms. At 2 600 ms the song is therefore on measure 1,
        // pulse 2, which began at 2 500.
        assertEquals("Intro" to (1 to 2), s.sectionName to (s.measureNumber to s.pulse))
        assertEquals("C", s.chords.single { it.isCurrent }.symbol)

        // The cue anticipates the boundary by one measure: it fires as measure 2 starts.
        s = c.correrHasta(4_100)
        // Measure 2 begins at 4 000 ms: 2 000 ms of count-in plus four beats of 500 ms.
        assertEquals(2, s.measureNumber)
        assertEquals("G", s.chords.single { it.isCurrent }.symbol)
        assertEquals("Al coro", s.cue?.text)
        assertEquals(listOf(tonoDelCoro), audio.playedToneSpecs)

        s = c.correrHasta(6_100)
        // Intro spans two measures, so Coro, section index 1, begins at 6 000 ms.
        assertEquals("Coro" to 1, s.sectionName to s.sectionIndex)
        assertNull(s.cue)
        assertEquals("A", s.nextSectionName)
        // Count-in and song clicks every 500 ms, the downbeat on each measure.
        val clicks = audio.scheduledClicks.filter { it.atNanos <= 6_000 * MS }
        // Thirteen clicks up to 6 000 ms: four from the count-in, then nine from the song.
        assertEquals((0..12).map { it * 500 * MS }, clicks.map { it.atNanos })
        // Downbeats fall at the first count-in beat and at the start of each 4/4 measure, every
        // fourth click.
        assertEquals(listOf(0, 4, 8, 12), clicks.indices.filter { clicks[it].accent == ClickAccent.DOWNBEAT })

        // End of the song: the concert waits for the next item.
        s = c.correrHasta(10_050)
        // The wait goes from item 0, "Son", to item 1, "Popurrí".
        assertEquals(LiveInterItemWait(0, "Son", 1, "Popurrí"), s.esperaEntreElementos)
        assertEquals(PlaybackState.WAITING_FOR_DIRECTOR, s.playback)
        assertTrue(c.estaEsperandoEntreElementos)
        assertEquals(1 to true, s.itemIndex to s.itemIsMedley)

        // Continuing counts in one 3/4 bar (10.05 s to 11.55 s), then the waltz plays.
        assertTrue(c.play())
        assertEquals(LivePreCount(1, 3), c.currentState().preCount)
        c.correrHasta(13_100)
        val vals = audio.scheduledClicks.filter { it.atNanos <= 13_100 * MS }
        // The beat stays at 500 ms. Count-in beats fall at 10 050, 10 550 and 11 050, and the
        // waltz starts at 11 550, with its next bar at 13 050.
        assertEquals(listOf(10_050L, 10_550, 11_050, 11_550, 12_050, 12_550, 13_050).map { it * MS }, vals.map { it.atNanos })
        assertEquals(
            listOf(ClickAccent.DOWNBEAT, ClickAccent.PULSE, ClickAccent.PULSE).let { it + it + ClickAccent.DOWNBEAT },
            vals.map { it.accent },
        )

        s = c.correrHasta(16_150)
        // Inside the medley, sourceSongTitle names the song a section comes from, while itemTitle
        // stays the medley's.
        assertEquals(Triple("Coro", "Son", "Popurrí"), Triple(s.sectionName, s.sourceSongTitle, s.itemTitle))

        s = c.correrHasta(20_150)
        assertTrue(s.isFinished)
        assertEquals("Fin del concierto", s.playbackLabel)
        assertFalse(s.isPlaying)
    }

    @Test
    fun navigationTempoPauseStopAndRelease() {
        val c = conductor()
        // With count-in off, play goes straight to measure 1 of the song.
        c.preCountEnabled = false
        c.play()
        assertEquals("Intro" to 1, c.currentState().let { it.sectionName to it.measureNumber })

        c.nextSection()
        // Jumping sections while playing keeps playback running.
        assertEquals("Coro" to true, c.currentState().let { it.sectionName to it.isPlaying })
        c.previousSection()
        assertEquals("Intro", c.currentState().sectionName)
        // Navigating does not move the beat grid: 700 ms falls in the second 500 ms beat.
        assertEquals(2, c.correrHasta(700).pulse)
        c.restartSection()
        // restartSection returns to pulse 1 with mtuInMeasure back at 0.
        assertEquals(1 to 0, c.currentState().let { it.pulse to it.mtuInMeasure })
        c.nextItem()
        assertEquals(1 to "A", c.currentState().let { it.itemIndex to it.sectionName })
        c.previousItem()
        assertEquals(0, c.currentState().itemIndex)

        // At 60 BPM the clicks fall one second apart from the change on.
        assertTrue(c.setTempo(60))
        var s = c.correrHasta(2_750)
        // After the tempo change at 700 ms, clicks come a second apart: 700, 1 700 and 2 700 ms,
        // which makes 2 750 ms pulse 3.
        assertEquals(listOf(700L, 1_700, 2_700).map { it * MS }, audio.scheduledClicks.filter { it.atNanos <= 2_750 * MS }.map { it.atNanos })
        assertEquals(Triple(60, TempoOrigin.LIVE_OVERRIDE, 3), Triple(s.effectiveTempo, s.tempoOrigin, s.pulse))

        c.pause()
        s = c.correrHasta(3_750)
        // While paused, a further second of ticks leaves the pulse at 3.
        assertEquals(PlaybackState.PAUSED to 3, s.playback to s.pulse)

        c.stop()
        s = c.currentState()
        assertEquals(PlaybackState.STOPPED, s.playback)
        // stop returns to the first item, measure 1 and pulse 1, with progress back at zero.
        assertEquals(Triple(0, 1, 1), Triple(s.itemIndex, s.measureNumber, s.pulse))
        assertEquals(0f, s.progress)

        c.release()
        // After release, play returns false and later ticks do not start playback.
        assertFalse(c.play())
        assertFalse(c.correrHasta(4_000).isPlaying)
    }

    @Test
    fun repertoireThatCannotBePlayedIsNotExecutable() {
        val vacio = Event(EventId("vacio"), "Vacío")
        // A song with no baseTempo counts as a draft that cannot be played.
        val borrador = son.copy(id = SongId("borrador"), title = "Borrador", baseTempo = null)
        val conBorrador = Event(EventId("con-borrador"), "Con borrador", listOf(EventItem(EventItemId("b"), TargetRef.ToSong(borrador.id))))
        runBlocking {
            RoomSongRepository(db).save(borrador)
            RoomEventRepository(db).save(vacio)
            RoomEventRepository(db).save(conBorrador)
        }
        // Each reason is checked by a substring of its message, and the full reason is shown if
        // the check fails.
        val sinRepertorio = abrir(vacio.id) as LiveOpenResult.NotExecutable
        assertTrue(sinRepertorio.reason, sinRepertorio.reason.contains("todavía no tiene repertorio"))
        val incompleto = abrir(conBorrador.id) as LiveOpenResult.NotExecutable
        assertTrue(incompleto.reason, incompleto.reason.contains("no se puede tocar"))
    }

    @Test
    fun concertRunThroughTheConductorIsRecordedInStatistics() = runBlocking {
        val c = conductor()
        val estadisticas = RoomStatisticsRepository(db)
        val recorder = ExecutionRecorder(estadisticas, concierto.id, concierto.title)
        // Turns each tick's state into an ExecutionPosition, using the current item's song or
        // medley id, and hands it to the recorder with the virtual time in milliseconds.
        suspend fun anotar(s: LiveState) {
            val target = concierto.items[s.itemIndex].target
            val id = (target as? TargetRef.ToSong)?.songId?.value ?: (target as TargetRef.ToMedley).medleyId.value
            recorder.onPosition(
                ExecutionPosition(s.itemIndex, s.itemCount, id, s.itemTitle, s.itemIsMedley, s.isFinished, s.progress),
                tiempo.nanoTime() / MS,
            )
        }
        c.preCountEnabled = false
        c.play()
        // Half of "Son", then on to the medley, played to its end.
        while (tiempo.nanoTime() < 4_000 * MS) {
            tiempo.advance(10 * MS)
            anotar(c.tick())
        }
        c.nextItem()
        // The medley is ticked until the concert reports isFinished.
        while (!c.currentState().isFinished) {
            tiempo.advance(10 * MS)
            anotar(c.tick())
        }

        val porTema = estadisticas.snapshot().byTarget.associateBy { it.targetId }
        // "Son" is recorded once as partial and the medley once as complete.
        assertEquals(0 to 1, porTema.getValue(son.id.value).let { it.completeCount to it.partialCount })
        assertEquals(1 to 0, porTema.getValue(popurri.id.value).let { it.completeCount to it.partialCount })
    }

    private companion object {
        /**
         * Nanoseconds per millisecond, for converting to and from the time source.
         */
        const val MS = 1_000_000L
    }
}
