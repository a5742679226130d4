/*
 * Opens SectionEditorViewModel on the chorus of the fixture song, after saving that song, and
 * abrir waits for its first state. One test edits chords and the time signature and then saves;
 * the other deletes the whole section through the editor. Results are checked by reloading the
 * song from the repository.
 */
package dev.selvadex.feature.editor

import androidx.test.ext.junit.runners.AndroidJUnit4
import dev.selvadex.application.presentation.SectionEditorEvent
import dev.selvadex.data.RepertorioDePrueba
import dev.selvadex.domain.identity.SectionId
import dev.selvadex.domain.music.ChordEvent
import dev.selvadex.domain.music.Duration
import dev.selvadex.domain.music.MeasureChange
import dev.selvadex.domain.music.TimeSignature
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith

/** El editor de sección sobre los gateways y la base de datos reales. */
@RunWith(AndroidJUnit4::class)
class SectionEditorViewModelTest {

    private val deps = DependenciasDePrueba()
    private val cancion = RepertorioDePrueba.cancion
    private val coro = SectionId("coro")
    private lateinit var model: SectionEditorViewModel

    @Before
    fun abrir() {
        runBlocking { deps.songs.save(cancion) }
        // The editor is keyed by song id and section id.
        model = SectionEditorViewModel(deps, cancion.id, coro)
        esperar { model.state.value }
    }

    @After
    fun cerrar() = deps.db.close()

    @Test
    fun setsChordsAndATimeSignatureChangeThenSaves() {
        model.onEvent(SectionEditorEvent.SetChordAt(0, 3, ChordEvent(0, 3, "G7", "B")))
        model.onEvent(SectionEditorEvent.RemoveChord(1, 0))
        // From measure 1 on, the section switches to 3/4.
        model.onEvent(SectionEditorEvent.SetMeasureChange(1, TimeSignature(3, 4)))

        model.save()
        // The save counts as finished once isDirty turns false.
        esperar { model.state.value?.takeIf { !it.isDirty } }

        val guardada = runBlocking { deps.songs.byId(cancion.id) }!!.sectionById(coro)!!
        // After the removal at measure 1, only the new G7 remains.
        assertEquals(listOf(ChordEvent(0, 3, "G7", "B")), guardada.chords)
        // The change is stored in the section's Measured duration.
        assertEquals(listOf(MeasureChange(1, TimeSignature(3, 4))), (guardada.duration as Duration.Measured).changes)
    }

    @Test
    fun deletesTheSectionFromItsSong() {
        var borrada = false
        // deleteSection reports completion through the callback, which esperar polls.
        model.deleteSection { borrada = true }
        esperar { borrada.takeIf { it } }

        // The song is still there; only the chorus is gone.
        assertNull(runBlocking { deps.songs.byId(cancion.id) }!!.sectionById(coro))
    }
}
