/*
 * Tests SongEditorViewModel on the fixture song otra, which starts with a single chorus section.
 * Edits apply in memory to state.value and are checked there at once; only save writes to the
 * repository, so the tests compare the in-memory state with what byId returns. The cases cover
 * reordering, undo and redo followed by revert, and a save that validation refuses, which must
 * leave the stored song as it was.
 */
package dev.selvadex.feature.editor

import androidx.test.ext.junit.runners.AndroidJUnit4
import dev.selvadex.application.presentation.SongEditorEvent
import dev.selvadex.data.RepertorioDePrueba
import dev.selvadex.domain.music.SectionKind
import dev.selvadex.domain.music.TimeSignature
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith

/** El editor de canción sobre los gateways y la base de datos reales. */
@RunWith(AndroidJUnit4::class)
class SongEditorViewModelTest {

    private val deps = DependenciasDePrueba()
    private val cancion = RepertorioDePrueba.otra
    private lateinit var model: SongEditorViewModel

    @Before
    fun abrir() {
        runBlocking { deps.songs.save(cancion) }
        model = SongEditorViewModel(deps, cancion.id)
        esperar { model.state.value }
    }

    @After
    fun cerrar() = deps.db.close()

    /**
     * Reads the current state on every access, so it always reflects the latest edit.
     */
    private val secciones get() = model.state.value!!.song.sections

    @Test
    fun addsMovesAndRemovesSectionsThenSaves() {
        // Sections are appended, so after the two calls the list is chorus, intro, outro.
        model.addSection(SectionKind.INTRO, 4, TimeSignature(3, 4), 1)
        model.addSection(SectionKind.OUTRO, 2, TimeSignature(4, 4), 1)
        // Moving index 1 to 0 gives intro, chorus, outro; removing the third then leaves intro and
        // chorus.
        model.onEvent(SongEditorEvent.MoveSection(1, 0))
        model.onEvent(SongEditorEvent.RemoveSection(secciones[2].id))
        assertEquals(listOf(SectionKind.INTRO, SectionKind.CHORUS), secciones.map { it.kind })

        model.save()
        esperar { model.saved.value.takeIf { it } }

        val guardada = runBlocking { deps.songs.byId(cancion.id) }!!
        assertEquals(secciones, guardada.sections)
        // The intro keeps the 3/4 signature it was added with.
        assertEquals(TimeSignature(3, 4), guardada.sections[0].structure.timeSignature)
        // After saving, the editor is clean again.
        assertFalse(model.state.value!!.isDirty)
    }

    @Test
    fun undoRedoAndRevert() {
        model.addSection(SectionKind.BRIDGE, 4, TimeSignature(4, 4), 1)
        // Undo removes the added bridge and leaves the one original section; Redo puts it back.
        model.onEvent(SongEditorEvent.Undo)
        assertEquals(1, secciones.size)
        model.onEvent(SongEditorEvent.Redo)
        assertEquals(2, secciones.size)
        model.onEvent(SongEditorEvent.SetTempo(96))

        // Revert drops every edit, both the restored section and the tempo change, back to the
        // loaded song.
        model.onEvent(SongEditorEvent.Revert)

        assertEquals(cancion, model.state.value!!.song)
        assertFalse(model.state.value!!.isDirty)
    }

    @Test
    fun savingWithoutATitleIsRefusedWithItsMessage() {
        // A title made only of spaces counts as missing.
        model.onEvent(SongEditorEvent.SetTitle("  "))
        // The final check compares the whole song, so it also shows this notes edit was not
        // stored.
        model.onEvent(SongEditorEvent.SetNotes("sin título"))

        model.save()
        // Waits for feedback that is present once saving has stopped.
        val aviso = esperar { model.state.value?.feedback?.takeIf { !model.state.value!!.isSaving } }

        assertEquals("La canción necesita un título para poder guardarse.", aviso.text)
        assertTrue(aviso.isError)
        // The stored song is untouched.
        assertEquals(cancion, runBlocking { deps.songs.byId(cancion.id) })
    }
}
