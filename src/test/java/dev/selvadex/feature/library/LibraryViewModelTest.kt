/*
 * Exercises LibraryViewModel against a Room database built with the app's factory, the Room
 * repositories and Android preferences. Before each test the database is seeded with three songs,
 * two medleys and two events. Each test builds a loaded view model with cargado, drives it through
 * its search, sort, delete and create calls, and uses hasta to spin the main looper until the
 * asynchronous results reach state. Song deletion runs in steps: pedirBorradoDeCancion computes an
 * impact, avisoDeBorradoDeCancion turns that impact into a warning, and the test then confirms or
 * cancels. One preferences object backs every view model in a test, which is how a second library
 * sees the sort orders chosen in the first.
 */
package dev.selvadex.feature.library

import android.content.Context
import android.os.Looper
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import dev.selvadex.app.local.AndroidLocalPreferences
import dev.selvadex.application.presentation.avisoDeBorradoDeCancion
import dev.selvadex.application.repertoire.EventOrder
import dev.selvadex.application.repertoire.MedleyOrder
import dev.selvadex.application.repertoire.SongOrder
import dev.selvadex.application.usecase.CreateSong
import dev.selvadex.application.usecase.DeleteEvent
import dev.selvadex.application.usecase.DeleteMedley
import dev.selvadex.application.usecase.DeleteSong
import dev.selvadex.data.adapters.RoomTransactionScope
import dev.selvadex.data.adapters.UuidIdGenerator
import dev.selvadex.data.db.ObyDatabase
import dev.selvadex.data.db.ObyDatabaseFactory
import dev.selvadex.data.db.ObyDatabase_Impl
import dev.selvadex.data.repository.RoomEventRepository
import dev.selvadex.data.repository.RoomMedleyRepository
import dev.selvadex.data.repository.RoomReferenceIndex
import dev.selvadex.data.repository.RoomRepertoireQuery
import dev.selvadex.data.repository.RoomStatisticsRepository
import dev.selvadex.data.repository.RoomSongRepository
import dev.selvadex.domain.identity.EventId
import dev.selvadex.domain.identity.EventItemId
import dev.selvadex.domain.identity.MedleyId
import dev.selvadex.domain.identity.SectionId
import dev.selvadex.domain.identity.SegmentId
import dev.selvadex.domain.identity.SongId
import dev.selvadex.domain.music.Duration
import dev.selvadex.domain.music.Event
import dev.selvadex.domain.music.EventItem
import dev.selvadex.domain.music.Key
import dev.selvadex.domain.music.Medley
import dev.selvadex.domain.music.SectionKind
import dev.selvadex.domain.music.Section
import dev.selvadex.domain.music.Segment
import dev.selvadex.domain.music.Song
import dev.selvadex.domain.music.SourceRef
import dev.selvadex.domain.music.TargetRef
import dev.selvadex.domain.music.Tempo
import dev.selvadex.domain.music.TimeSignature
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/** The library over the real repositories and database, wired as AppContainer wires them. */
@RunWith(AndroidJUnit4::class)
class LibraryViewModelTest {

    /**
     * The Robolectric application context backs both the database and the preferences below.
     */
    private val contexto: Context = ApplicationProvider.getApplicationContext()
    /**
     * A named, file-backed database built through the app's own factory configuration, so the
     * repositories run against the real schema; cerrar closes it after each test.
     */
    private val db: ObyDatabase = ObyDatabaseFactory.configure(
        Room.databaseBuilder<ObyDatabase>(contexto, "selvadex.db") { ObyDatabase_Impl() },
    ).build()
    /**
     * The seeding, the view model's dependencies and the assertions all use these repository
     * instances, so a read in an assertion sees what the view model wrote.
     */
    private val canciones = RoomSongRepository(db)
    private val popurris = RoomMedleyRepository(db)
    private val conciertos = RoomEventRepository(db)
    private val referencias = RoomReferenceIndex(db)
    private val preferencias = AndroidLocalPreferences(contexto)
    private val ids = UuidIdGenerator()

    /**
     * Wires the use cases over the same repositories; preferencias fills localUser,
     * viewPreferences and help, so the sort orders saved by one view model are read back by the
     * next.
     */
    private val deps = object : LibraryDependencies {
        override val query = RoomRepertoireQuery(db)
        override val createSong = CreateSong(canciones, ids)
        override val localUser = preferencias
        override val viewPreferences = preferencias
        override val statistics = RoomStatisticsRepository(db)
        override val help = preferencias
        override val events = conciertos
        // Deleting a song gets the reference index, the medley and event repositories and a
        // transaction scope; the medley test relies on this to take the song out of Valses as it
        // deletes it.
        override val deleteSong = DeleteSong(canciones, referencias, popurris, conciertos, RoomTransactionScope(db))
        override val deleteEvent = DeleteEvent(conciertos)
        override val deleteMedley = DeleteMedley(popurris, referencias)
        override val medleys = popurris
        // Hands back the same generator on every call, so every created id comes from one
        // UuidIdGenerator.
        override fun idGenerator() = ids
    }

    /**
     * Builds a song with a single four-measure verse; a null tono leaves baseKey null, as it does
     * when Key.parseOrNull returns null.
     */
    private fun cancion(id: String, titulo: String, bpm: Int, tono: String?) = Song(
        id = SongId(id),
        title = titulo,
        sections = listOf(Section(SectionId("$id-verso"), SectionKind.VERSE, "Verso", Duration.Measured(4))),
        baseTempo = Tempo.of(bpm),
        baseKey = tono?.let { Key.parseOrNull(it) },
    )

    /**
     * The titles, tempos and keys give each sort order its own sequence: by title Alba, Bolero,
     * Cumbia; by tempo 80, 96, 120 gives Cumbia, Bolero, Alba; by key the tests expect Bolero
     * (Dm), Alba (E), then the keyless Cumbia.
     */
    private val alba = cancion("alba", "Alba", 120, "E")
    private val bolero = cancion("bolero", "Bolero", 96, "Dm")
    private val cumbia = cancion("cumbia", "Cumbia", 80, null)
    private fun pieza(id: String, song: Song) = Segment(SegmentId(id), SourceRef.wholeSong(song))
    /**
     * Valses is built from bolero and cumbia, so deleting bolero has a medley impact; baile has no
     * segments, which makes the two medleys differ under MedleyOrder.STATE.
     */
    private val valses = Medley(MedleyId("valses"), "Valses", listOf(pieza("p1", bolero), pieza("p2", cumbia)))
    private val baile = Medley(MedleyId("baile"), "Baile", emptyList())
    /**
     * Gala holds alba, which is what blocks alba's deletion; ensayo has no items, which makes the
     * two events differ under EventOrder.STATE.
     */
    private val gala = Event(EventId("gala"), "Gala", listOf(EventItem(EventItemId("i1"), TargetRef.ToSong(alba.id))))
    private val ensayo = Event(EventId("ensayo"), "Ensayo")

    /**
     * The seeding blocks until every save is done, so a view model built in the test loads the
     * full repertoire.
     */
    @Before
    fun repertorio() = runBlocking {
        listOf(alba, bolero, cumbia).forEach { canciones.save(it) }
        listOf(valses, baile).forEach { popurris.save(it) }
        listOf(gala, ensayo).forEach { conciertos.save(it) }
    }

    /**
     * Runs after each test, closing the database that every repository here shares.
     */
    @After
    fun cerrar() = db.close()

    /** Runs the main looper until the state meets [condicion], as the screen would see it. */
    private fun LibraryViewModel.hasta(condicion: (LibraryUiState) -> Boolean): LibraryUiState {
        // A 10-second deadline; when it passes, check throws IllegalStateException with the last
        // state seen, so a hung test fails with the state in its message.
        val limite = System.currentTimeMillis() + 10_000
        while (true) {
            // idle runs only the tasks already queued on the main looper; repository work on other
            // threads posts back later, so the loop re-checks and sleeps 10 ms between rounds.
            shadowOf(Looper.getMainLooper()).idle()
            val estado = state.value
            if (condicion(estado)) return estado
            check(System.currentTimeMillis() < limite) { "the library never reached the expected state: $estado" }
            Thread.sleep(10)
        }
    }

    /**
     * Waits until the first load has finished, so every test starts with the seeded lists in
     * state.
     */
    private fun cargado() = LibraryViewModel(deps).also { it.hasta { s -> !s.isLoading } }

    @Test
    fun searchNarrowsEachTab() {
        val modelo = cargado()

        // Each tab has its own query. The expected results show that matching ignores case ("BOL"
        // finds Bolero) and surrounding spaces (" gal " finds Gala).
        modelo.onSongsQueryChange("BOL")
        modelo.onMedleysQueryChange("vals")
        modelo.onEventsQueryChange(" gal ")
        // State is read straight after the calls without hasta, so the filtering must already show
        // in state when the query calls return.
        val estado = modelo.state.value
        assertEquals(listOf("Bolero"), estado.visibleSongs.map { it.title })
        assertEquals(listOf("Valses"), estado.visibleMedleys.map { it.title })
        assertEquals(listOf("Gala"), estado.visibleEvents.map { it.title })

        // With songs present and none matching "zzz", the state reports hasSongsButNoMatches
        // rather than an empty library.
        modelo.onSongsQueryChange("zzz")
        assertTrue(modelo.state.value.hasSongsButNoMatches)
        // Each tab keeps its own search.
        assertEquals(listOf("Valses"), modelo.state.value.visibleMedleys.map { it.title })
    }

    @Test
    fun eachSortOrderOrdersItsTabAndIsRemembered() {
        val modelo = cargado()
        // A lambda, so each call reads the current state after the latest order change.
        val titulos = { modelo.state.value.visibleSongs.map { it.title } }
        // With no saved order, songs come sorted by title.
        assertEquals(listOf("Alba", "Bolero", "Cumbia"), titulos())
        modelo.setSongsOrder(SongOrder.KEY)
        assertEquals(listOf("Bolero", "Alba", "Cumbia"), titulos())
        modelo.setSongsOrder(SongOrder.TEMPO)
        assertEquals(listOf("Cumbia", "Bolero", "Alba"), titulos())

        // Medleys default to title order; under STATE, Valses (two segments) comes before the
        // empty Baile.
        assertEquals(listOf("Baile", "Valses"), modelo.state.value.visibleMedleys.map { it.title })
        modelo.setMedleysOrder(MedleyOrder.STATE)
        assertEquals(listOf("Valses", "Baile"), modelo.state.value.visibleMedleys.map { it.title })

        // Events default to title order; under STATE, Gala (one item) comes before the empty
        // Ensayo.
        assertEquals(listOf("Ensayo", "Gala"), modelo.state.value.visibleEvents.map { it.title })
        modelo.setEventsOrder(EventOrder.STATE)
        assertEquals(listOf("Gala", "Ensayo"), modelo.state.value.visibleEvents.map { it.title })

        // The next library opens with the orders chosen last.
        val otra = cargado().state.value
        assertEquals(listOf("Cumbia", "Bolero", "Alba"), otra.visibleSongs.map { it.title })
        assertEquals(listOf("Valses", "Baile"), otra.visibleMedleys.map { it.title })
        assertEquals(listOf("Gala", "Ensayo"), otra.visibleEvents.map { it.title })
    }

    @Test
    fun aSongInAConcertIsShownAsNotDeletableAndStays() {
        val modelo = cargado()

        // The request sets a calculating state at once, before the impact query has returned.
        modelo.pedirBorradoDeCancion(alba.id, alba.title)
        assertTrue(modelo.state.value.borradoDeCancion!!.calculando)
        // Waits for the impact; alba belongs to Gala, so the impact lists that event.
        val borrado = modelo.hasta { it.borradoDeCancion?.calculando == false }.borradoDeCancion!!
        assertEquals(listOf("Gala"), borrado.impacto!!.events.map { it.title })
        // Because alba is still in a concert, the warning forbids the delete.
        val aviso = avisoDeBorradoDeCancion(borrado.titulo, borrado.impacto)
        assertEquals("No se puede eliminar", aviso.titulo)
        assertFalse(aviso.permiteBorrar)

        // Cancelling clears the pending delete, and the song must still be in the repository.
        modelo.cancelarBorradoDeCancion()
        assertEquals(null, modelo.state.value.borradoDeCancion)
        assertNotNull(runBlocking { canciones.byId(alba.id) })
    }

    @Test
    fun aSongInAMedleyIsTakenOutOfItWhenTheDeleteIsConfirmed() {
        val modelo = cargado()

        // Bolero appears only in Valses, so the impact lists that medley and no event.
        modelo.pedirBorradoDeCancion(bolero.id, bolero.title)
        val borrado = modelo.hasta { it.borradoDeCancion?.calculando == false }.borradoDeCancion!!
        assertEquals(listOf("Valses"), borrado.impacto!!.medleys.map { it.title })
        val aviso = avisoDeBorradoDeCancion(borrado.titulo, borrado.impacto)
        // A song that appears only in medleys may still be deleted.
        assertTrue(aviso.permiteBorrar)

        // The warning's quitaDePopurris flag is passed through, so the confirmed delete also takes
        // bolero out of its medleys.
        modelo.confirmarBorradoDeCancion(aviso.quitaDePopurris)
        // The delete runs asynchronously; the song list dropping from 3 to 2 marks that it is
        // done.
        val estado = modelo.hasta { it.songs.size == 2 }
        assertEquals(listOf("Alba", "Cumbia"), estado.songs.map { it.title })
        // Valses keeps only the segment whose source is cumbia.
        assertEquals(listOf(cumbia.id), runBlocking { popurris.byId(valses.id)!!.segments.map { it.source.songId } })
    }

    @Test
    fun aMedleyAndAConcertAreDeleted() {
        val modelo = cargado()

        // Each delete is awaited through the list size before the next one starts, so the two
        // operations do not overlap.
        modelo.deleteMedley(baile.id)
        modelo.hasta { it.medleys.size == 1 }
        modelo.deleteEvent(ensayo.id)
        val estado = modelo.hasta { it.events.size == 1 }

        assertEquals(listOf("Valses"), estado.medleys.map { it.title })
        assertEquals(listOf("Gala"), estado.events.map { it.title })
    }

    @Test
    fun aSongAMedleyAndAConcertAreCreatedAndOpened() {
        val modelo = cargado()
        var abierta: SongId? = null
        // Creates a chorus song in 3/4 at 96 BPM in Dm; the callback receives the new id, which
        // the view model uses to open the song.
        modelo.createSong("Son", SectionKind.CHORUS, 8, TimeSignature(3, 4), 3, 96, Key.parseOrNull("Dm")) { abierta = it }
        // Waits for both the callback and the reload that brings the song list from 3 to 4.
        modelo.hasta { abierta != null && it.songs.size == 4 }
        val son = runBlocking { canciones.byId(abierta!!) }!!
        assertEquals(Tempo.of(96), son.baseTempo)
        assertEquals(listOf(SectionKind.CHORUS), son.sections.map { it.kind })

        // Medley and event creation also report their new ids through callbacks.
        var popurri: MedleyId? = null
        modelo.createMedley("Baile 2") { popurri = it }
        var concierto: EventId? = null
        modelo.createEvent("Fiesta", "12 de octubre") { concierto = it }
        // Each list reaches 3 because two of each were seeded.
        val estado = modelo.hasta { popurri != null && concierto != null && it.medleys.size == 3 && it.events.size == 3 }

        // A new medley starts with no segments, and the event keeps the date text exactly as it
        // was given.
        assertEquals(0, estado.medleys.single { it.id == popurri }.segmentCount)
        assertEquals("12 de octubre", estado.events.single { it.id == concierto }.date)
    }

    @Test
    fun aCancelledDeleteDoesNotComeBackWhenItsImpactArrives() {
        val modelo = cargado()

        // Cancelling straight after the request leaves the impact query still in flight.
        modelo.pedirBorradoDeCancion(alba.id, alba.title)
        modelo.cancelarBorradoDeCancion()
        // Let the impact query that was already running come back.
        repeat(50) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        assertEquals(null, modelo.state.value.borradoDeCancion)
    }
}
