/*
 * Drives EventEditorViewModel over a real database. The first test adds songs, a medley and an
 * empty concert, builds a setlist in the editor, reorders it and saves. The second starts a save
 * and keeps editing before it finishes. A finished save is read from the saved flag, and isDirty
 * compares the edited event with baseline, the last saved version.
 */
package dev.selvadex.feature.events

import androidx.test.ext.junit.runners.AndroidJUnit4
import dev.selvadex.application.presentation.EventEditorEvent
import dev.selvadex.data.RepertorioDePrueba
import dev.selvadex.domain.identity.EventId
import dev.selvadex.domain.music.Event
import dev.selvadex.domain.music.TargetRef
import dev.selvadex.feature.editor.DependenciasDePrueba
import dev.selvadex.feature.editor.esperar
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

/** El editor de concierto sobre los gateways y la base de datos reales. */
@RunWith(AndroidJUnit4::class)
class EventEditorViewModelTest {

    private val deps = DependenciasDePrueba()

    @After
    fun cerrar() = deps.db.close()

    @Test
    fun addsASongAndAMedleyReordersThemAndSaves() {
        val id = EventId("gala")
        runBlocking {
            deps.songs.save(RepertorioDePrueba.cancion)
            deps.songs.save(RepertorioDePrueba.otra)
            // The medley's songs are saved before it, and the concert starts with no items.
            deps.medleys.save(RepertorioDePrueba.popurri)
            deps.events.save(Event(id, "Gala"))
        }
        val model = EventEditorViewModel(deps, id)
        esperar { model.state.value }

        val cancion = TargetRef.ToSong(RepertorioDePrueba.otra.id)
        val popurri = TargetRef.ToMedley(RepertorioDePrueba.popurri.id)
        // Items are appended in order: the song first, then the medley.
        model.onEvent(EventEditorEvent.AppendItem(cancion))
        model.onEvent(EventEditorEvent.AppendItem(popurri))
        // Moving index 1 to 0 puts the medley first.
        model.onEvent(EventEditorEvent.MoveItem(1, 0))
        model.onEvent(EventEditorEvent.SetDate("2026-07-11"))

        model.save()
        esperar { model.saved.value.takeIf { it } }

        val guardado = runBlocking { deps.events.byId(id) }!!
        // The saved setlist keeps the order after the move.
        assertEquals(listOf(popurri, cancion), guardado.items.map { it.target })
        assertEquals("2026-07-11", guardado.date)
        assertFalse(model.state.value!!.isDirty)
    }

    @Test
    fun anEditMadeWhileSavingIsKeptOnTopOfTheSavedConcert() {
        val id = EventId("gala")
        runBlocking { deps.events.save(Event(id, "Gala")) }
        val model = EventEditorViewModel(deps, id)
        esperar { model.state.value }

        model.onEvent(EventEditorEvent.SetTitle("Gala de verano"))
        // The date is set right after save is called, while the save may still be running.
        model.save()
        model.onEvent(EventEditorEvent.SetDate("2026-07-11"))
        esperar { model.saved.value.takeIf { it } }

        val estado = model.state.value!!
        assertEquals("2026-07-11", estado.event.date)
        // baseline holds the saved title, while event keeps the later date on top of it.
        assertEquals("Gala de verano", estado.baseline!!.title)
        // The date was not part of the save, so the editor stays dirty.
        assertTrue(estado.isDirty)
        // Quitada la fecha, queda justo lo guardado.
        model.onEvent(EventEditorEvent.SetDate(null))
        assertFalse(model.state.value!!.isDirty)
    }
}
