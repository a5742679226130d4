/*
 * Drives LiveViewModel over a database seeded with RepertorioDeDirecto's song, medley and concert,
 * a VirtualTimeSource clock and the audio output. View models come from a ViewModelProvider on a
 * single store, each under its own key, and clearing that store clears them. correr advances the
 * virtual clock and the main looper together, so playback position and screen state move in step.
 * The statistics tests pass an ExecutionRecorder and then poll the statistics repository for the
 * record it writes when a run ends.
 */
package dev.selvadex.feature.live

import android.content.Context
import android.os.Looper
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import dev.selvadex.app.local.AndroidLocalPreferences
import dev.selvadex.application.live.LiveSessionGateway
import dev.selvadex.application.live.LiveUpcoming
import dev.selvadex.application.live.RepertorioDeDirecto
import dev.selvadex.application.live.RepertorioDeDirecto.concierto
import dev.selvadex.application.live.RepertorioDeDirecto.popurri
import dev.selvadex.application.live.RepertorioDeDirecto.son
import dev.selvadex.application.live.currentChord
import dev.selvadex.application.stats.ExecutionRecorder
import dev.selvadex.audio.AudioTrackTimeAudio
import dev.selvadex.audio.GuidancePack
import dev.selvadex.data.abrirObyDatabase
import dev.selvadex.data.repository.RoomEventRepository
import dev.selvadex.data.repository.RoomMedleyRepository
import dev.selvadex.data.repository.RoomSongRepository
import dev.selvadex.data.repository.RoomStatisticsRepository
import dev.selvadex.domain.identity.EventId
import dev.selvadex.domain.music.Event
import dev.selvadex.domain.ports.VirtualTimeSource
import dev.selvadex.timing.clock.PlaybackState
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/** La pantalla de directo por su ViewModel, sobre la base real, el reloj virtual y la salida de audio. */
@RunWith(AndroidJUnit4::class)
class LiveViewModelTest {

    private val contexto = ApplicationProvider.getApplicationContext<Context>()
    /**
     * The same database serves the seeding, the gateway's repositories and the statistics checks.
     */
    private val db = abrirObyDatabase()
    /**
     * Playback time comes only from this virtual clock, which moves only when correr advances it.
     */
    private val tiempo = VirtualTimeSource()
    private val preferencias = AndroidLocalPreferences(contexto)
    private val estadisticas = RoomStatisticsRepository(db)
    /**
     * Owns every view model a test opens; clearing it ends them, and the statistics tests rely on
     * that to close a run.
     */
    private val store = ViewModelStore()

    /**
     * JUnit creates a new instance for each test method, so this seeding runs before every test.
     */
    init {
        runBlocking { RepertorioDeDirecto.guardarEn(db) }
    }

    @After
    fun cerrar() {
        store.clear()
        db.close()
    }

    /**
     * recorder defaults to null; only the statistics tests pass one, so the other tests write no
     * records.
     */
    private fun dependencias(recorder: ExecutionRecorder? = null) = LiveDependencies(
        LiveSessionGateway(RoomEventRepository(db), RoomSongRepository(db), RoomMedleyRepository(db), tiempo),
        AudioTrackTimeAudio(contexto),
        preferencias,
        preferencias,
        GuidancePack.samples(),
        recorder,
    )

    private fun abrir(clave: String, fabrica: ViewModelProvider.Factory): LiveViewModel {
        // The provider reuses a view model already stored under clave and calls the factory only
        // when there is none.
        val vm = ViewModelProvider(store, fabrica)[clave, LiveViewModel::class.java]
        // Waits until the repertoire has loaded, so callers can read live right away.
        hasta { !vm.state.value.isLoading }
        return vm
    }

    /** Deja correr el looper principal (y el trabajo de fondo que vuelve a él) hasta [condicion]. */
    private fun hasta(condicion: () -> Boolean) {
        // Ten seconds, after which check fails the test.
        val limite = System.currentTimeMillis() + 10_000
        // The condition is checked before the looper runs, so one that already holds returns at
        // once.
        while (!condicion()) {
            check(System.currentTimeMillis() < limite) { "La condición no llegó a cumplirse" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
    }

    /** Avanza el reloj de la música [ms] en pasos de 10 ms, dejando latir el bucle de la pantalla. */
    private fun correr(ms: Long) {
        // The number of steps uses integer division and drops any remainder: 2_100 ms gives 210
        // steps.
        repeat((ms / 10).toInt()) {
            // 10_000_000 ns is 10 ms, the same span the looper is idled for, so the music clock
            // and the screen loop advance together.
            tiempo.advance(10_000_000L)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
        }
    }

    @Test
    fun opensASongAMedleyAndAConcert() {
        // A single song is one item; it opens on Intro at measure 1 on a C chord, with Coro as the
        // next section.
        val cancion = abrir("cancion", LiveViewModel.factoryForSong(dependencias(), son.id)).state.value.live!!
        assertEquals(Triple("Son", 1, "Intro"), Triple(cancion.itemTitle, cancion.itemCount, cancion.sectionName))
        assertEquals(1 to "C", cancion.measureNumber to cancion.currentChord?.symbol)
        assertEquals("Coro", cancion.nextSectionName)

        // In a medley the section comes from the source song, so it reports section A of Vals in
        // Dm.
        val medley = abrir("popurri", LiveViewModel.factoryForMedley(dependencias(), popurri.id)).state.value.live!!
        assertTrue(medley.itemIsMedley)
        assertEquals(Triple("A", "Vals", "Dm"), Triple(medley.sectionName, medley.sourceSongTitle, medley.currentChord?.symbol))

        // The concert holds two items; the last upcoming entry is the medley.
        val vm = abrir("concierto", LiveViewModel.factory(dependencias(), concierto.id))
        val live = vm.state.value.live!!
        assertEquals("Concierto" to 2, vm.state.value.title to live.itemCount)
        assertEquals(LiveUpcoming("Popurrí", null, false), live.upcoming.last())
        // Opening with this audio output raises no audio warning.
        assertNull(vm.state.value.audioWarning)
    }

    @Test
    fun transportMovesTheConductorAndTheState() {
        val vm = abrir("concierto", LiveViewModel.factory(dependencias(), concierto.id))
        // Play starts with a four-beat count-in instead of starting the song at once.
        vm.playPause()
        assertEquals(4, vm.state.value.live?.preCount?.total)

        // One bar of count-in at 120 BPM, then the song.
        correr(2_100)
        var live = vm.state.value.live!!
        assertTrue(live.isPlaying)
        assertEquals(Triple(null, "Intro", 1), Triple(live.preCount, live.sectionName, live.measureNumber))

        // These transport calls update state at once, with no looper run before the assertions.
        vm.nextSection()
        assertEquals("Coro", vm.state.value.live?.sectionName)
        vm.nudgeTempo(5)
        // The nudge adds 5 to 120 BPM, giving 125.
        assertEquals(125, vm.state.value.live?.effectiveTempo)

        vm.playPause()
        assertEquals(PlaybackState.PAUSED, vm.state.value.live?.playback)

        // Stop returns the position to the start: Intro, measure 1.
        vm.stop()
        live = vm.state.value.live!!
        assertEquals(Triple(PlaybackState.STOPPED, "Intro", 1), Triple(live.playback, live.sectionName, live.measureNumber))
    }

    @Test
    fun repertoireThatCannotBePlayedShowsItsReason() {
        // An event with no items, so the concert has nothing to play.
        runBlocking { RoomEventRepository(db).save(Event(EventId("vacio"), "Vacío")) }
        val estado = abrir("vacio", LiveViewModel.factory(dependencias(), EventId("vacio"))).state.value
        // Instead of live state, the screen gets an error text telling the user to add songs.
        assertNull(estado.live)
        assertEquals(
            "Este concierto todavía no tiene repertorio. Añade temas antes de entrar en Live.",
            estado.error,
        )
    }

    @Test
    fun leavingAConcertRunEndsInAStatisticsRecord() {
        // The recorder is tied to the concert's id and title.
        val recorder = ExecutionRecorder(estadisticas, concierto.id, concierto.title)
        val vm = abrir("concierto", LiveViewModel.factory(dependencias(recorder), concierto.id))
        vm.playPause()
        // After the 2000 ms count-in, the song has run into its second measure, so the run ends
        // partway through.
        correr(4_000)
        assertEquals(2, vm.state.value.live?.measureNumber)

        // Clearing the store ends the view model, which closes the run; the record is written
        // asynchronously, so the test polls the count.
        store.clear()
        hasta { runBlocking { estadisticas.count() } == 1 }
        val tema = runBlocking { estadisticas.snapshot() }.byTarget.single()
        // A song left partway through is counted once as partial and never as complete.
        assertEquals(Triple(son.id.value, 0, 1), Triple(tema.targetId, tema.completeCount, tema.partialCount))
    }

    @Test
    fun skippingWhilePausedReachesTheStatistics() {
        val recorder = ExecutionRecorder(estadisticas, concierto.id, concierto.title)
        val vm = abrir("concierto", LiveViewModel.factory(dependencias(recorder), concierto.id))
        vm.playPause()
        correr(4_000)
        // Pauses first, so the next call happens while playback is stopped.
        vm.playPause()
        // Paused, the next item closes the song that was played as a partial run.
        vm.nextItem()
        // The record arrives asynchronously; the test waits until exactly one exists.
        hasta { runBlocking { estadisticas.count() } == 1 }
        val tema = runBlocking { estadisticas.snapshot() }.byTarget.single()
        assertEquals(Triple(son.id.value, 0, 1), Triple(tema.targetId, tema.completeCount, tema.partialCount))
    }
}
