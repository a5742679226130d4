/*
 * Saves fixture entities from RepertorioDePrueba into Room and reads them back, comparing whole
 * objects, so every nested part must survive the round trip. Referenced entities are saved first:
 * songs before the medley, and all of them before the concert. Each test also checks the
 * reverse-reference queries before and after deletion. The last test records executions in the
 * statistics repository and reads the totals back.
 */
package dev.selvadex.data.repository

import androidx.test.ext.junit.runners.AndroidJUnit4
import dev.selvadex.application.stats.ExecutedEvent
import dev.selvadex.application.stats.ExecutionRecord
import dev.selvadex.application.stats.ExecutionSummary
import dev.selvadex.data.RepertorioDePrueba.cancion
import dev.selvadex.data.RepertorioDePrueba.concierto
import dev.selvadex.data.RepertorioDePrueba.otra
import dev.selvadex.data.RepertorioDePrueba.popurri
import dev.selvadex.data.abrirObyDatabase
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

/** Guardar y releer canciones, popurrís, conciertos y ejecuciones en la base de datos real. */
@RunWith(AndroidJUnit4::class)
class RoomRepositoriesTest {

    /**
     * Each test gets its own database, which cerrar closes.
     */
    private val db = abrirObyDatabase()
    private val songs = RoomSongRepository(db)
    private val medleys = RoomMedleyRepository(db)
    private val events = RoomEventRepository(db)

    @After
    fun cerrar() = db.close()

    @Test
    fun songWithSectionsChordsAndCuesComesBackWhole() = runBlocking {
        songs.save(cancion)
        assertEquals(cancion, songs.byId(cancion.id))
        // all() and exists() are checked against the one saved song.
        assertEquals(listOf(cancion), songs.all())
        assertTrue(songs.exists(cancion.id))

        // Guardar otra vez reemplaza la familia: la sección quitada se va con sus acordes y cues.
        val corta = cancion.copy(sections = cancion.sections.drop(1), defaultCues = emptyList())
        songs.save(corta)
        assertEquals(corta, songs.byId(cancion.id))

        songs.delete(cancion.id)
        assertNull(songs.byId(cancion.id))
        assertFalse(songs.exists(cancion.id))
        // The DAO query proves the section rows were removed along with the song, not just hidden
        // from byId.
        assertEquals(emptyList<Any>(), db.songDao().sectionsOf(cancion.id.value))
    }

    @Test
    fun medleyComesBackWithItsSegmentsAndTransitions() = runBlocking {
        songs.save(cancion)
        songs.save(otra)
        medleys.save(popurri)
        assertEquals(popurri, medleys.byId(popurri.id))
        assertEquals(listOf(popurri), medleys.all())
        // medleysReferencing finds the medley through otra's id, one of the songs its segments
        // use.
        assertEquals(listOf(popurri.id), medleys.medleysReferencing(otra.id))

        medleys.delete(popurri.id)
        assertNull(medleys.byId(popurri.id))
        // After the deletion the reverse lookup is empty, so the segment rows went with the
        // medley.
        assertEquals(emptyList<Any>(), medleys.medleysReferencing(otra.id))
    }

    @Test
    fun eventComesBackWithItsSetlist() = runBlocking {
        songs.save(cancion)
        songs.save(otra)
        medleys.save(popurri)
        events.save(concierto)
        assertEquals(concierto, events.byId(concierto.id))
        assertEquals(listOf(concierto), events.all())
        // The concert lists cancion directly and popurri as a medley; otra, reached only through
        // the medley, does not count as referenced by the event.
        assertEquals(listOf(concierto.id), events.eventsReferencingSong(cancion.id))
        assertEquals(listOf(concierto.id), events.eventsReferencingMedley(popurri.id))
        assertEquals(emptyList<Any>(), events.eventsReferencingSong(otra.id))
        // titleOf reads just the title, with no need to load the setlist.
        assertEquals("Fiesta de mayo", events.titleOf(concierto.id))

        events.delete(concierto.id)
        assertNull(events.byId(concierto.id))
        // Deleting the concert also clears its song references.
        assertEquals(emptyList<Any>(), events.eventsReferencingSong(cancion.id))
    }

    @Test
    fun statisticsRecordAnExecutionAndReadItBack() = runBlocking {
        // record is called twice for the same concert and song: a full run from 1_000 to 181_000,
        // and a partial one at 40 percent from 200_000 to 260_000.
        val stats = RoomStatisticsRepository(db)
        val completa = ExecutionRecord(
            concierto.id, concierto.title, cancion.id.value, cancion.title, isMedley = false,
            startedAtEpochMs = 1_000, finishedAtEpochMs = 181_000, partial = false, extentPercent = 100,
        )
        // record returns true for each execution it stores.
        assertTrue(stats.record(completa))
        assertTrue(stats.record(completa.copy(startedAtEpochMs = 200_000, finishedAtEpochMs = 260_000, partial = true, extentPercent = 40)))

        assertEquals(2, stats.count())
        val snapshot = stats.snapshot()
        // Both records fold into one row for the song; 260_000 is the second record's finish time,
        // the later of the two.
        assertEquals(listOf(ExecutionSummary(cancion.id.value, "Bolero", false, 1, 1, 260_000)), snapshot.byTarget)
        // For the concert, the two executions count as 2, with the same latest finish time.
        assertEquals(listOf(ExecutedEvent(concierto.id, "Fiesta de mayo", 2, 260_000)), snapshot.byEvent)
    }
}
