/*
 * Drives MedleyEditorViewModel against a real database. A fixture song and an empty medley are
 * saved, the editor loads them, and events add one segment and set its repeat and transition. The
 * test then reads the computed route and its duration estimate, saves, and checks the stored
 * segment. Each wait uses esperar because loading, building the route and saving finish
 * asynchronously.
 */
package dev.selvadex.feature.editor

import androidx.test.ext.junit.runners.AndroidJUnit4
import dev.selvadex.application.presentation.MedleyEditorEvent
import dev.selvadex.data.RepertorioDePrueba
import dev.selvadex.domain.identity.MedleyId
import dev.selvadex.domain.identity.SectionId
import dev.selvadex.domain.music.Medley
import dev.selvadex.domain.music.RepeatSpec
import dev.selvadex.domain.music.SourceRef
import dev.selvadex.domain.music.Transition
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith

/** El editor de popurrí sobre los gateways, el contenido de ejecución y la base de datos reales. */
@RunWith(AndroidJUnit4::class)
class MedleyEditorViewModelTest {

    private val deps = DependenciasDePrueba()

    @After
    fun cerrar() = deps.db.close()

    @Test
    fun addsAPieceWithRepeatsAndATransitionShowsItsRouteAndSaves() {
        val cancion = RepertorioDePrueba.cancion
        val id = MedleyId("baile")
        runBlocking {
            deps.songs.save(cancion)
            // The medley starts empty, so the added segment is its only one.
            deps.medleys.save(Medley(id, "Baile", emptyList()))
        }
        val model = MedleyEditorViewModel(deps, id)
        // Waiting for availableSongs ensures the saved song has loaded before a segment refers to
        // it.
        esperar { model.state.value?.takeIf { it.availableSongs.isNotEmpty() } }

        // The segment spans from the verse to the chorus of the same song.
        model.onEvent(MedleyEditorEvent.AddSegment(cancion.id, SectionId("verso"), SectionId("coro")))
        // single() fails if the add produced no segment or more than one.
        val pieza = model.state.value!!.medley.segments.single()
        model.onEvent(MedleyEditorEvent.SetSegmentRepeat(pieza.id, 2))
        model.onEvent(MedleyEditorEvent.SetSegmentTransition(pieza.id, Transition.Manual))
        // The route is built after the edits, so it is awaited; its estimate works out to 64 ×
        // 60000 / 88 ≈ 43636.4 ms, which the test expects as 43_637.
        val recorrido = esperar { model.state.value?.recorrido }

        // Repeat 2 plays the verse-to-chorus span twice, and within each pass the verse appears
        // twice.
        assertEquals(listOf("Verso", "Verso", "Coro", "Verso", "Verso", "Coro"), recorrido.pasos.map { it.seccion })
        // pasada counts each section's plays across the whole route: Verso reaches 4 and Coro
        // reaches 2.
        assertEquals(listOf(1, 2, 1, 3, 4, 2), recorrido.pasos.map { it.pasada })
        // The transition is attached to the segment's last step.
        assertEquals(Transition.Manual, recorrido.pasos.last().salida)
        // Dos vueltas de Verso ×2 (4/4, 4/4, 3/4, 3/4: 14 negras) y Coro (dos de 6/8: 4 pulsos de negra
        // con puntillo): 64 pulsos a 88 BPM.
        assertEquals(43_637L, recorrido.duracionEstimadaMs)

        model.save()
        // saved turns true once the write finishes; takeIf turns false into null, so esperar keeps
        // polling.
        esperar { model.saved.value.takeIf { it } }

        val guardado = runBlocking { deps.medleys.byId(id) }!!.segments.single()
        // The saved source keeps the song and both section ids.
        assertEquals(SourceRef(cancion.id, SectionId("verso"), SectionId("coro")), guardado.source)
        assertEquals(RepeatSpec(2), guardado.repeat)
        assertEquals(Transition.Manual, guardado.transition)
    }
}
