package dev.selvadex.feature.editor

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import dev.selvadex.application.presentation.MedleyEditorEvent
import dev.selvadex.application.presentation.MedleyEditorState
import dev.selvadex.domain.music.Segment
import dev.selvadex.domain.music.SongId
import dev.selvadex.ui.EncabezadoDeSeccion
import dev.selvadex.ui.Medidas
import dev.selvadex.ui.Tarjeta
import dev.selvadex.ui.localTinta

/**
 * Atrás cierra primero la hoja abierta y después la pregunta de salida. Con cambios sin
 * guardar pregunta antes de salir; si no, sale de la pantalla.
 */
private fun alPulsarAtras(estado: MedleyEditorState?, alSalir: () -> Unit, hoja: MutableState<Hoja?>, confirmandoSalida: MutableState<Boolean>) {
    // Order matters: one press only closes the innermost thing, so an open sheet is closed before
    // the exit question is touched.
    when { hoja.value != null -> hoja.value = null
        confirmandoSalida.value -> confirmandoSalida.value = false
        // With no state yet, this falls through to leave without asking.
        estado != null && estado.isDirty -> confirmandoSalida.value = true
        else -> alSalir()
    }
}

/** Pide abrir la canción de la pieza. */
private fun alElegirCancion(alAbrirCancion: (SongId) -> Unit, segment: Segment) {
    alAbrirCancion(segment.source.songId)
}

/** Mueve la pieza `delta` posiciones y cierra la hoja. */
private fun moverSegmento(viewModel: MedleyEditorViewModel, indice: Int, hoja: MutableState<Hoja?>, delta: Int) {
    // The target is relative: index 2 with delta -1 sends MoveSegment(2, 1). Bounds are not
    // checked here.
    viewModel.onEvent(MedleyEditorEvent.MoveSegment(indice, indice + delta))
    hoja.value = null
}

/** Quita la pieza del popurrí y cierra la hoja. */
private fun quitarSegmento(viewModel: MedleyEditorViewModel, segment: Segment, hoja: MutableState<Hoja?>) {
    viewModel.onEvent(MedleyEditorEvent.RemoveSegment(segment.id))
    hoja.value = null
}

/** Fija las repeticiones de la pieza y vuelve a sus opciones. */
private fun repetirSegmento(viewModel: MedleyEditorViewModel, segment: Segment, hoja: MutableState<Hoja?>, repeats: Int) {
    viewModel.onEvent(MedleyEditorEvent.SetSegmentRepeat(segment.id, repeats))
    // This reopens the options sheet of the same piece rather than closing, so several settings
    // can be made in a row.
    hoja.value = Hoja.OpcionesDePieza(segment.id)
}

/** Fija la salida de la pieza y vuelve a sus opciones. */
private fun transicionSegmento(viewModel: MedleyEditorViewModel, segment: Segment, salida: TransicionesDelPopurri.Salida, hoja: MutableState<Hoja?>) {
    viewModel.onEvent(MedleyEditorEvent.SetSegmentTransition(segment.id, salida.transition))
    hoja.value = Hoja.OpcionesDePieza(segment.id)
}

/** Cierra la confirmación y ejecuta `despues`. */
private fun cerrarYLuego(despues: () -> Unit, confirmandoSalida: MutableState<Boolean>) {
    // The flag is cleared before `despues` runs, so `despues` already sees the question closed.
    confirmandoSalida.value = false
    despues()
}

/** Las tarjetas del popurrí en orden. */
@Composable
private fun ContenidoDelPopurri(viewModel: MedleyEditorViewModel, estado: MedleyEditorState, hayPregunta: Boolean, alPedirHoja: (Hoja) -> Unit) {
    estado.feedback?.let { AvisoDeFeedback(it.text, it.isError) }
    // Keyed on the view model, so the same function reference is kept across recompositions until
    // the view model changes.
    val escribirCampo = remember(viewModel) { viewModel::onEvent }
    TarjetaDeDatos(estado, escribirCampo, alPedirHoja)
    BloqueDePiezas(estado, hayPregunta, alPedirHoja)
    TarjetaDelRecorrido(estado)
    val escribirAccion = remember(viewModel) { viewModel::onEvent }
    BloqueDeAcciones(estado, hayPregunta, escribirAccion)
}

/** Lo que va a sonar según el recorrido; no pinta nada mientras no hay recorrido. */
@Composable
private fun TarjetaDelRecorrido(estado: MedleyEditorState) {
    val tinta = localTinta.current
    val recorrido = estado.recorrido ?: return
    // True if any piece's song is not found by `cancionDe`.
    val hayPreguntas = estado.medley.segments.any { cancionDe(estado, it.source.songId) == null }
    val duracionEstimada = recorrido.duracionEstimadaMs
    Column(verticalArrangement = Arrangement.spacedBy(Medidas.entreTarjetas)) {
        EncabezadoDeSeccion("Lo que va a sonar")
        Tarjeta {
            TarjetaDelRecorridoContenido(hayPreguntas = hayPreguntas, recorrido = recorrido, duracionEstimadaMs = duracionEstimada, tinta = tinta, estado = estado, scope = this)
        }
    }
}
