/*
 * Runs the content use cases against Room repositories that share one database, and checks each
 * result by reading it back through the repositories. Each test first makes songs with
 * nuevaCancion and then passes their ids to the medley, event and deletion use cases, so a song
 * must exist before anything that refers to it is created. valor unwraps each DomainOutcome, and
 * any non-success turns into a ClassCastException that fails the test. The deletion tests check
 * both what a use case reports and what is left in the tables afterwards.
 */
package dev.selvadex.data.repository

import androidx.test.ext.junit.runners.AndroidJUnit4
import dev.selvadex.application.usecase.AddSectionToSong
import dev.selvadex.application.usecase.AppendEventItem
import dev.selvadex.application.usecase.CreateEvent
import dev.selvadex.application.usecase.CreateMedley
import dev.selvadex.application.usecase.CreateSection
import dev.selvadex.application.usecase.CreateSong
import dev.selvadex.application.usecase.DeleteEvent
import dev.selvadex.application.usecase.DeleteMedley
import dev.selvadex.application.usecase.DeleteSong
import dev.selvadex.application.usecase.SaveSong
import dev.selvadex.application.usecase.SongUsage
import dev.selvadex.data.abrirObyDatabase
import dev.selvadex.data.adapters.RoomTransactionScope
import dev.selvadex.data.adapters.UuidIdGenerator
import dev.selvadex.domain.music.ChordEvent
import dev.selvadex.domain.music.SectionKind
import dev.selvadex.domain.music.Song
import dev.selvadex.domain.music.TargetRef
import dev.selvadex.domain.music.Tempo
import dev.selvadex.domain.validation.DomainOutcome
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

/** Los casos de uso de contenido sobre los repositorios Room, cableados como en AppContainer. */
@RunWith(AndroidJUnit4::class)
class ContentUseCasesTest {

    /**
     * JUnit 4 makes one instance per test method, so each test gets a fresh database, and cerrar
     * closes it after the test.
     */
    private val db = abrirObyDatabase()
    private val songs = RoomSongRepository(db)
    private val medleys = RoomMedleyRepository(db)
    private val events = RoomEventRepository(db)
    private val references = RoomReferenceIndex(db)
    private val ids = UuidIdGenerator()

    /**
     * All the use cases get the same repository objects, so a write through one is visible to
     * reads through the others and to the direct repository checks below.
     */
    private val createSong = CreateSong(songs, ids)
    private val createMedley = CreateMedley(medleys, songs, ids)
    private val createEvent = CreateEvent(events, songs, medleys, ids)
    private val appendEventItem = AppendEventItem(events, songs, medleys, ids)
    /**
     * DeleteSong gets the reference index, both content repositories and a transaction scope, so
     * it can see where a song is used before it removes it.
     */
    private val deleteSong = DeleteSong(songs, references, medleys, events, RoomTransactionScope(db))

    @After
    fun cerrar() = db.close()

    /**
     * Every song made here starts with one section named "Intro" and a base tempo of 92; the first
     * test relies on this when it expects "Intro" before the added chorus.
     */
    private suspend fun nuevaCancion(titulo: String): Song =
        createSong.execute(CreateSong.Input(titulo, "Intro", SectionKind.INTRO, 4, baseTempo = Tempo.of(92)))

    /**
     * Unwraps a Success; a Rejected or any other outcome fails the cast, and so the test fails.
     */
    private fun <T> DomainOutcome<T>.valor(): T = (this as DomainOutcome.Success).value

    @Test
    fun createSaveAndAddASectionToASong() = runBlocking {
        // The padded title shows that CreateSong trims it: "  Bolero " is stored as "Bolero".
        val creada = nuevaCancion("  Bolero ")
        assertEquals("Bolero", creada.title)
        // Comparing with byId proves that the returned song is exactly what was stored.
        assertEquals(creada, songs.byId(creada.id))

        // SaveSong takes a whole edited copy, here with a new title and notes at once.
        val editada = SaveSong(songs).execute(creada.copy(title = "Bolero de la noche", notes = "en La")).valor()
        // appendNew adds a chorus with two chords after the Intro that nuevaCancion created, and
        // returns the updated song.
        val ampliada = AddSectionToSong(songs, ids).appendNew(
            editada.id,
            CreateSection.Input("Coro", SectionKind.CHORUS, 8, chords = listOf(ChordEvent(0, 0, "Am"), ChordEvent(7, 4, "E7"))),
        ).valor()

        // Reading again after both writes shows that the added section kept the title saved just
        // before, rather than the one from creation.
        val leida = songs.byId(creada.id)!!
        assertEquals(ampliada, leida)
        assertEquals("Bolero de la noche", leida.title)
        assertEquals(listOf("Intro", "Coro"), leida.sections.map { it.name })
        // The chord symbols keep the order in which they were given.
        assertEquals(listOf("Am", "E7"), leida.sections[1].chords.map { it.symbol })
    }

    @Test
    fun createAMedleyAndAConcertAndAppendToItsSetlist() = runBlocking {
        val cancion = nuevaCancion("Cumbia")
        val popurri = createMedley.execute(
            CreateMedley.Input("Popurrí", listOf(CreateMedley.SegmentRequest(cancion.id))),
        ).valor()
        // A segment is requested by song id only, and the returned medley matches what byId reads.
        assertEquals(popurri, medleys.byId(popurri.id))

        val concierto = createEvent.execute(
            CreateEvent.Input("Fiesta", listOf(CreateEvent.ItemRequest(TargetRef.ToSong(cancion.id))), date = "2026-05-01"),
        ).valor()
        // The medley is appended after the song item, so the setlist mixes a song ref and a medley
        // ref in insertion order.
        appendEventItem.execute(concierto.id, TargetRef.ToMedley(popurri.id)).valor()

        val leido = events.byId(concierto.id)!!
        assertEquals("2026-05-01", leido.date)
        assertEquals(listOf(TargetRef.ToSong(cancion.id), TargetRef.ToMedley(popurri.id)), leido.items.map { it.target })
    }

    @Test
    fun deleteSongTellsWhereItIsUsedAndDeletesOnlyWhatMayGo() = runBlocking {
        // The three songs cover each case: usada is in a medley and a concert, otra only in the
        // medley, and libre in neither.
        val usada = nuevaCancion("Usada")
        val otra = nuevaCancion("Otra")
        val libre = nuevaCancion("Libre")
        val popurri = createMedley.execute(
            CreateMedley.Input("Popurrí", listOf(CreateMedley.SegmentRequest(usada.id), CreateMedley.SegmentRequest(otra.id))),
        ).valor()
        val concierto = createEvent.execute(
            CreateEvent.Input("Fiesta", listOf(CreateEvent.ItemRequest(TargetRef.ToSong(usada.id)))),
        ).valor()

        // impact lists usages without deleting anything; each usage is the owner's raw id value
        // plus its title.
        val impacto = deleteSong.impact(usada.id)
        assertEquals(listOf(SongUsage(popurri.id.value, "Popurrí")), impacto.medleys)
        assertEquals(listOf(SongUsage(concierto.id.value, "Fiesta")), impacto.events)
        // Un concierto que la usa impide borrarla.
        assertTrue(deleteSong.execute(usada.id, removeFromMedleys = true) is DomainOutcome.Rejected)
        // The refused deletion leaves the song unchanged, even though removeFromMedleys was
        // allowed.
        assertEquals(usada, songs.byId(usada.id))

        // Solo un popurrí: con permiso se quita de él y se borra, en una transacción.
        deleteSong.execute(otra.id, removeFromMedleys = true).valor()
        assertNull(songs.byId(otra.id))
        // After otra is deleted, the medley keeps only usada's segment.
        assertEquals(listOf(usada.id), medleys.byId(popurri.id)!!.segments.map { it.source.songId })

        // libre has no usages, so the call with default arguments succeeds.
        deleteSong.execute(libre.id).valor()
        assertNull(songs.byId(libre.id))
        // Reading sections straight from the DAO checks that the song's child rows were removed
        // with it.
        assertEquals(emptyList<Any>(), db.songDao().sectionsOf(libre.id.value))
    }

    @Test
    fun deleteAMedleyOnceNoConcertUsesIt() = runBlocking {
        val cancion = nuevaCancion("Cumbia")
        val popurri = createMedley.execute(
            CreateMedley.Input("Popurrí", listOf(CreateMedley.SegmentRequest(cancion.id))),
        ).valor()
        val concierto = createEvent.execute(
            CreateEvent.Input("Fiesta", listOf(CreateEvent.ItemRequest(TargetRef.ToMedley(popurri.id)))),
        ).valor()
        // DeleteMedley gets only the medley repository and the reference index, with no
        // transaction scope.
        val deleteMedley = DeleteMedley(medleys, references)

        // A concert lists the medley, so the deletion is refused.
        assertTrue(deleteMedley.execute(popurri.id) is DomainOutcome.Rejected)
        // The DeleteEvent outcome is not unwrapped; the byId check below is what proves the
        // concert is gone.
        DeleteEvent(events).execute(concierto.id)
        assertNull(events.byId(concierto.id))
        deleteMedley.execute(popurri.id).valor()
        assertNull(medleys.byId(popurri.id))
    }
}
