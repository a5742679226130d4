/*
 * Drives the medley editor screen, which reads the state of MedleyEditorViewModel and turns each
 * user edit into a MedleyEditorEvent passed to onEvent. The main column stacks the data card, the
 * ordered pieces, the estimated route and the undo/discard block, with a save bar below it. At
 * most one bottom sheet is drawn over that column at a time, chosen by the Hoja value held in
 * hojaActual, and an exit confirmation can be drawn over everything. Sheets for a single piece
 * carry its SegmentId and look up its current index and Segment on every composition. The helpers
 * at the end resolve songs by id and work out which section ranges are valid: a range stops before
 * the first open section it meets, and it can end on an open section only when that section is the
 * song's last one and the range also starts there.
 */
package dev.selvadex.feature.editor

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import dev.selvadex.application.presentation.EditorMessages
import dev.selvadex.application.presentation.MedleyEditorEvent
import dev.selvadex.application.presentation.label
import dev.selvadex.ui.Aire
import dev.selvadex.ui.Boton
import dev.selvadex.ui.Cargando
import dev.selvadex.ui.Confirmacion
import dev.selvadex.ui.Estado
import dev.selvadex.ui.Filo
import dev.selvadex.ui.Glifo
import dev.selvadex.ui.HojaDeOpciones
import dev.selvadex.ui.LocalTinta
import dev.selvadex.ui.Medidas
import dev.selvadex.ui.OpcionDeHoja
import dev.selvadex.ui.PastillaDeEstado
import dev.selvadex.ui.BarraDePantalla
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.material3.Text
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.style.TextOverflow
import dev.selvadex.application.presentation.MedleyEditorState
import dev.selvadex.application.presentation.SongOption
import dev.selvadex.application.usecase.PasoDelRecorrido
import dev.selvadex.application.usecase.RecorridoDeEjecucion
import dev.selvadex.domain.identity.SectionId
import dev.selvadex.domain.identity.SegmentId
import dev.selvadex.domain.identity.SongId
import dev.selvadex.domain.music.Segment
import dev.selvadex.domain.music.SourceRef
import dev.selvadex.domain.music.Transition
import dev.selvadex.ui.Aviso
import dev.selvadex.ui.AvisoEnLinea
import dev.selvadex.ui.BotonDeTexto
import dev.selvadex.ui.Buscador
import dev.selvadex.ui.Campo
import dev.selvadex.ui.CampoDeSeleccion
import dev.selvadex.ui.CifraConEtiqueta
import dev.selvadex.ui.EncabezadoDeSeccion
import dev.selvadex.ui.JerarquiaDeBoton
import dev.selvadex.ui.Pastilla
import dev.selvadex.ui.Tarjeta
import dev.selvadex.ui.TeclaDeIcono
import dev.selvadex.ui.Tinta
import dev.selvadex.ui.Tipografia
import dev.selvadex.ui.TiraDeEslabones
import dev.selvadex.ui.TonoDeEstado
import dev.selvadex.ui.ValorDeCampo

/**
 * Caps how many steps of the route are drawn as rows; any steps past this count are summed into
 * one trailing line.
 */
private val RECORRIDO_MAX_FILAS = 40

/**
 * Entry point of the editor. It shows one of four bodies: not found, read failure, loading, or the
 * content. It also handles the back gesture and draws whichever sheet or exit confirmation is
 * open. onAbrirCancion receives the raw string value of a SongId.
 */
@Composable
fun EditorDePopurriScreen(
    viewModel: MedleyEditorViewModel,
    onVolver: () -> Unit,
    onAbrirCancion: (String) -> Unit,
) {
    val tinta = LocalTinta.current
    // While this is null the data has not arrived yet, so the body shows the loading placeholder.
    val estado by viewModel.state.collectAsStateWithLifecycle()
    // When this is true it overrides everything else in the body, and the save bar is hidden.
    val noEncontrado by viewModel.notFound.collectAsStateWithLifecycle()
    val falloDeLectura by viewModel.falloDeLectura.collectAsStateWithLifecycle()
    // The sheet currently open, or null when none is open. Sheet callbacks write it either to
    // close the sheet or to move to another sheet.
    var hojaActual by remember { mutableStateOf<Hoja?>(null) }
    // Set by the back action when there are unsaved changes. It is cleared by each of the
    // confirmation's three answers.
    var confirmacionVisible by remember { mutableStateOf(false) }
    // A plain local copy of the delegated state, so the null checks below can smart-cast it; a
    // delegated property cannot be smart-cast.
    val estadoActual = estado
    // Atrás cierra primero la hoja abierta; con cambios sin guardar pide confirmación.
    val alVolverAtras = remember(estadoActual, onVolver) {
        {
            // The order matters: an open sheet absorbs the first back press, and only a state that
            // reports isDirty raises the question instead of leaving. A null state, for example
            // while loading, leaves the screen directly.
            when {
                hojaActual != null -> hojaActual = null
                estadoActual?.isDirty == true -> confirmacionVisible = true
                else -> onVolver()
            }
        }
    }

    // The same lambda serves both the system back gesture and the back arrow in the top bar, so
    // both follow one rule.
    BackHandler(onBack = alVolverAtras)

    // A snapshot for this composition. It is passed down so the save, undo, redo, discard and add
    // buttons stay inactive while the question is up.
    val confirmando = confirmacionVisible
    Box(modifier = Modifier.fillMaxSize()) {
        Column(modifier = Modifier.fillMaxSize()) {
            // The title falls back to "Popurrí" while the state is null or the typed title is
            // blank.
            BarraDePantalla(
                titulo = estadoActual?.titleInput?.takeIf { it.isNotBlank() } ?: "Popurrí",
                detalle = cabeceraDelPopurri(estadoActual, noEncontrado),
                onVolver = alVolverAtras,
            )
            Column(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth()
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = Medidas.margen),
                verticalArrangement = Arrangement.spacedBy(Medidas.entreSecciones),
            ) {
                when {
                    // The branch order sets precedence. A missing medley wins over a read failure,
                    // a read failure wins over loading, and the content appears only once a state
                    // exists.
                    noEncontrado -> Estado(
                        titulo = "Ese popurrí ya no está",
                        detalle = EditorMessages.notFound("El popurrí").text,
                        glifo = Glifo.POPURRI,
                        accion = "Volver",
                        onAccion = onVolver,
                    )
                    // The retry button calls viewModel.load(). The lambda is remembered per view
                    // model, so it stays the same object across recompositions.
                    falloDeLectura -> Estado(
                        titulo = "No fue posible cargar la información. Inténtalo de nuevo.",
                        detalle = "El popurrí sigue en tu dispositivo; no se ha podido leer ahora.",
                        glifo = Glifo.POPURRI,
                        accion = "Intentarlo de nuevo",
                        onAccion = remember(viewModel) { { viewModel.load() } },
                    )
                    // Loading is shown only when neither flag is set and no state has arrived.
                    estadoActual == null -> Cargando(detalle = "Leyendo el popurrí")
                    else -> ContenidoDelPopurri(viewModel, estadoActual, confirmando) { hoja -> hojaActual = hoja }
                }
                Aire(alto = Medidas.aire)
            }
            // The save bar is drawn only when there is something loaded to save and the medley
            // still exists.
            if (estadoActual != null && !noEncontrado) {
                Filo()
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = Medidas.margen)
                        .padding(vertical = Medidas.airePequeno),
                    horizontalArrangement = Arrangement.spacedBy(Medidas.aire),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    PastillaDeEstado(
                        texto = estadoDeGuardado(estadoActual),
                        estado = tonoDeGuardado(estadoActual),
                    )
                    Boton(
                        texto = "Guardar",
                        onClick = remember(viewModel) { { viewModel.save() } },
                        modifier = Modifier.weight(1f),
                        activo = estadoActual.isDirty && estadoActual.hasSavableTitle && !confirmando,
                        descripcion = "Guardar los cambios del popurrí",
                    )
                }
            }
        }

        // The sheets are declared after the Column inside the Box, so Compose draws them on top of
        // the screen content.
        when (val hoja = hojaActual) {
            // Adding a segment closes the sheet right after sending the event. The new piece is
            // placed at the end, as the sheet's own text tells the user.
            Hoja.AnadirPieza -> if (estadoActual != null) {
                HojaAnadirPieza(
                    state = estadoActual,
                    onAnadir = remember(viewModel) { { songId, desde, hasta ->
                        viewModel.onEvent(MedleyEditorEvent.AddSegment(songId, desde, hasta))
                        // Writing null here is what dismisses the sheet once the event has been
                        // sent.
                        hojaActual = null
                    } },
                    onCancelar = remember { { hojaActual = null } },
                )
            }
            // The tempo sheet accepts 20 to 400. It starts from the current override's bpm, or
            // from an empty field when there is no override.
            Hoja.TempoDelPopurri -> if (estadoActual != null) {
                HojaDeNumero(
                    titulo = "Tempo de todo el popurrí",
                    detalle = "Fija el tempo único con el que se toca todo el popurrí: todas las piezas usan el mismo. Las canciones no cambian.",
                    etiqueta = "Tempo en BPM",
                    inicial = estadoActual.medley.tempoOverride?.bpm,
                    minimo = 20,
                    maximo = 400,
                    accion = "Aplicar",
                    marcador = "Por ejemplo, 96",
                    ayuda = "De 20 a 400 BPM.",
                    etiquetaDeQuitar = "Quitar: usar el tempo de la primera pieza",
                    onAplicar = remember(viewModel) { { bpm ->
                        viewModel.onEvent(MedleyEditorEvent.SetTempoOverride(bpm))
                        // Applying a tempo closes the sheet instead of returning to another one.
                        hojaActual = null
                    } },
                    onQuitar = if (estadoActual.medley.tempoOverride != null) {
                        remember(viewModel) { {
                            // Sending null clears the override, so the tempo goes back to coming
                            // from the first piece, as the remove label says.
                            viewModel.onEvent(MedleyEditorEvent.SetTempoOverride(null))
                            hojaActual = null
                        } }
                    } else {
                        null
                    },
                    onCancelar = remember { { hojaActual = null } },
                )
            }
            // Picking a key sends SetKeyOverride with the chosen tone and closes the sheet.
            Hoja.TonalidadDelPopurri -> if (estadoActual != null) {
                HojaDeTonalidad(
                    titulo = "Tonalidad de todo el popurrí",
                    detalle = "Sobrescribe la tonalidad mientras suena el popurrí, por encima de la de cada canción. La canción no cambia.",
                    actual = estadoActual.medley.keyOverride,
                    onElegir = remember(viewModel) { { tono ->
                        viewModel.onEvent(MedleyEditorEvent.SetKeyOverride(tono))
                        hojaActual = null
                    } },
                    onCancelar = remember { { hojaActual = null } },
                )
            }
            is Hoja.OpcionesDePieza -> {
                // El índice se mira siempre por id, en el momento.
                val indice = indiceDe(estadoActual, hoja.segmentId)
                // If the segment has been removed, or the state is null, both lookups give null
                // and nothing is drawn for this sheet. hojaActual still holds the stale value, but
                // it has no visible effect.
                val segmento = indice?.let { estadoActual?.medley?.segments?.getOrNull(it) }
                if (estadoActual != null && indice != null && segmento != null) {
                    // Null when the segment's song is not among availableSongs. The options sheet
                    // then shows "No disponible".
                    val songOption = cancionDe(estadoActual, segmento.source.songId)
                    // numero is 1-based. With three pieces and the second one selected, it shows
                    // "Pieza 2 de 3", and both move up and move down are offered.
                    HojaOpcionesDePieza(
                        numero = indice + 1,
                        total = estadoActual.medley.segments.size,
                        segment = segmento,
                        cancion = songOption,
                        onAbrirCancion = remember(onAbrirCancion, segmento) { { onAbrirCancion(segmento.source.songId.value) } },
                        onHoja = remember { { hojaNueva -> hojaActual = hojaNueva } },
                        onMover = remember(viewModel, indice) { { delta ->
                            viewModel.onEvent(MedleyEditorEvent.MoveSegment(indice, indice + delta))
                            hojaActual = null
                        } },
                        onQuitar = remember(viewModel, segmento) { {
                            viewModel.onEvent(MedleyEditorEvent.RemoveSegment(segmento.id))
                            hojaActual = null
                        } },
                        onCerrar = remember { { hojaActual = null } },
                    )
                }
            }
            is Hoja.TramoDePieza -> {
                // The range sheet needs only the segment to be drawn; a missing index falls back
                // to position 1 just for the title.
                val segmento = segmentoDe(estadoActual, hoja.segmentId)
                if (estadoActual != null && segmento != null) {
                    val indice = indiceDe(estadoActual, hoja.segmentId)
                    HojaTramoDePieza(
                        posicion = (indice ?: 0) + 1,
                        segmento = segmento,
                        opcion = cancionDe(estadoActual, segmento.source.songId),
                        onConfirmar = remember(viewModel, segmento) { { desde, hasta ->
                            viewModel.onEvent(MedleyEditorEvent.SetSegmentRange(segmento.id, desde, hasta))
                            // Confirming or cancelling the range returns to that piece's options
                            // sheet instead of closing every sheet.
                            hojaActual = Hoja.OpcionesDePieza(segmento.id)
                        } },
                        onCancelar = remember(segmento) { { hojaActual = Hoja.OpcionesDePieza(segmento.id) } },
                    )
                }
            }
            is Hoja.RepeticionesDePieza -> {
                // Repeats go from 1 to 512. The field is pre-filled with the current repeat.times,
                // and applying returns to the piece's options.
                val indice = indiceDe(estadoActual, hoja.segmentId)
                val segmento = segmentoDe(estadoActual, hoja.segmentId)
                // No explicit state check is needed here, because both lookups return null when
                // the state is null.
                if (segmento != null && indice != null) {
                    HojaDeNumero(
                        titulo = "Repeticiones de la pieza ${indice + 1}",
                        detalle = "Cuántas veces seguidas se toca este tramo antes de pasar al siguiente.",
                        etiqueta = "Veces",
                        inicial = segmento.repeat.times,
                        minimo = 1,
                        maximo = 512,
                        accion = "Aplicar",
                        marcador = "1",
                        ayuda = "De 1 a 512 veces.",
                        onAplicar = remember(viewModel, segmento) { { veces ->
                            viewModel.onEvent(MedleyEditorEvent.SetSegmentRepeat(segmento.id, veces))
                            hojaActual = Hoja.OpcionesDePieza(segmento.id)
                        } },
                        onCancelar = remember(segmento) { { hojaActual = Hoja.OpcionesDePieza(segmento.id) } },
                    )
                }
            }
            is Hoja.TransicionDePieza -> {
                // Exit choices come from TransicionesDelPopurri.ofrecidas. Each choice sends
                // SetSegmentTransition and reopens the piece's options.
                val indice = indiceDe(estadoActual, hoja.segmentId)
                val segmento = segmentoDe(estadoActual, hoja.segmentId)
                if (estadoActual != null && indice != null && segmento != null) {
                    // The note about the last piece is only added to the detail text; the sheet
                    // still offers every exit choice.
                    val ultima = indice == estadoActual.medley.segments.lastIndex
                    HojaDeOpciones(
                        titulo = "Cómo se sale de la pieza ${indice + 1}",
                        detalle = "Ahora: ${segmento.transition.label()}." + if (ultima) {
                            " Es la última pieza: su salida no lleva a ninguna parte."
                        } else {
                            ""
                        },
                        opciones = TransicionesDelPopurri.ofrecidas.map { salida ->
                            OpcionDeHoja(
                                texto = salida.texto,
                                glifo = salida.glifo,
                                accion = remember(viewModel, segmento, salida) {
                                    {
                                        // salida.transition is sent as it is. Its label is read
                                        // back later through segment.transition.label().
                                        viewModel.onEvent(MedleyEditorEvent.SetSegmentTransition(segmento.id, salida.transition))
                                        hojaActual = Hoja.OpcionesDePieza(segmento.id)
                                    }
                                },
                            )
                        },
                        onCerrar = remember(segmento) { { hojaActual = Hoja.OpcionesDePieza(segmento.id) } },
                    )
                }
            }
            // With no sheet open, nothing is drawn over the content.
            null -> Unit
        }

        // The question is drawn last in the Box, so it sits above any sheet.
        if (confirmando) {
            // There are three answers. Leaving calls onVolver, cancelling just hides the question,
            // and the third answer sends Revert so the user stays on the screen with the last
            // saved medley.
            Confirmacion(
                titulo = "Tienes cambios sin guardar",
                detalle = "Si sales ahora se pierde lo que has cambiado. También puedes descartar los cambios y seguir aquí.",
                confirmar = "Salir sin guardar",
                onConfirmar = remember(onVolver) { {
                    // The flag is cleared before onVolver runs, so the question is no longer
                    // pending when navigation happens.
                    confirmacionVisible = false
                    onVolver()
                } },
                onCancelar = remember { { confirmacionVisible = false } },
                tercera = "Descartar los cambios",
                onTercera = remember(viewModel) { {
                    // Revert is sent before the question hides, so the save bar's state pill can
                    // switch to saved on the next composition.
                    viewModel.onEvent(MedleyEditorEvent.Revert)
                    confirmacionVisible = false
                } },
            )
        }
    }
}

/**
 * Atrás cierra primero la hoja abierta y después la pregunta de salida. Con cambios sin
 * guardar pregunta antes de salir; si no, sale de la pantalla.
 */
private fun alPulsarAtras(estado: MedleyEditorState?, alSalir: () -> Unit, hoja: MutableState<Hoja?>, confirmandoSalida: MutableState<Boolean>) {
    // Works on MutableState holders instead of screen variables. Priority goes: open sheet, then a
    // pending question, then a dirty state, and only then leaving. Unlike the screen's own back
    // lambda, a second press here closes a pending question.
    when { hoja.value != null -> hoja.value = null
        confirmandoSalida.value -> confirmandoSalida.value = false
        estado != null && estado.isDirty -> confirmandoSalida.value = true
        else -> alSalir()
    }
}

/** Pide abrir la canción de la pieza. */
private fun alElegirCancion(alAbrirCancion: (SongId) -> Unit, segment: Segment) {
    // Hands over the typed SongId, unlike the screen's callback, which takes its string value.
    alAbrirCancion(segment.source.songId)
}

/** Mueve la pieza `delta` posiciones y cierra la hoja. */
private fun moverSegmento(viewModel: MedleyEditorViewModel, indice: Int, hoja: MutableState<Hoja?>, delta: Int) {
    // No range check is done here. Any bounds come from the options the caller offers.
    viewModel.onEvent(MedleyEditorEvent.MoveSegment(indice, indice + delta))
    hoja.value = null
}

/** Quita la pieza del popurrí y cierra la hoja. */
private fun quitarSegmento(viewModel: MedleyEditorViewModel, segment: Segment, hoja: MutableState<Hoja?>) {
    // Removes by SegmentId, not by position, so the right piece goes even if the list order has
    // changed.
    viewModel.onEvent(MedleyEditorEvent.RemoveSegment(segment.id))
    hoja.value = null
}

/** Fija las repeticiones de la pieza y vuelve a sus opciones. */
private fun repetirSegmento(viewModel: MedleyEditorViewModel, segment: Segment, hoja: MutableState<Hoja?>, repeats: Int) {
    // repeats is sent as given; the 1 to 512 range is enforced by the number sheet.
    viewModel.onEvent(MedleyEditorEvent.SetSegmentRepeat(segment.id, repeats))
    hoja.value = Hoja.OpcionesDePieza(segment.id)
}

/** Fija la salida de la pieza y vuelve a sus opciones. */
private fun transicionSegmento(viewModel: MedleyEditorViewModel, segment: Segment, salida: TransicionesDelPopurri.Salida, hoja: MutableState<Hoja?>) {
    // Only the transition carried by salida is sent; its text and glyph are for display.
    viewModel.onEvent(MedleyEditorEvent.SetSegmentTransition(segment.id, salida.transition))
    hoja.value = Hoja.OpcionesDePieza(segment.id)
}

/** Cierra la confirmación y ejecuta `despues`. */
private fun cerrarYLuego(despues: () -> Unit, confirmandoSalida: MutableState<Boolean>) {
    // The question is hidden before despues runs, so whatever despues does sees no pending
    // question.
    confirmandoSalida.value = false
    despues()
}

/** Las tarjetas del popurrí en orden. */
@Composable
private fun ContenidoDelPopurri(viewModel: MedleyEditorViewModel, estado: MedleyEditorState, hayPregunta: Boolean, alPedirHoja: (Hoja) -> Unit) {
    // The notice is drawn only when the state carries feedback. Its text also keys the dismissal
    // state in AvisoDeFeedback.
    estado.feedback?.let { AvisoDeFeedback(it.text, it.isError) }
    // Both remembered references point to onEvent and are keyed on the view model, so the cards
    // get stable callbacks across recompositions.
    val escribirCampo = remember(viewModel) { viewModel::onEvent }
    TarjetaDeDatos(estado, escribirCampo, alPedirHoja)
    BloqueDePiezas(estado, hayPregunta, alPedirHoja)
    // The route card draws nothing until the state carries a recorrido.
    TarjetaDelRecorrido(estado)
    val escribirAccion = remember(viewModel) { viewModel::onEvent }
    BloqueDeAcciones(estado, hayPregunta, escribirAccion)
}

/** Lo que va a sonar según el recorrido; no pinta nada mientras no hay recorrido. */
@Composable
private fun TarjetaDelRecorrido(estado: MedleyEditorState) {
    val tinta = LocalTinta.current
    // Returning here skips the whole section, header included, while there is no recorrido.
    val recorrido = estado.recorrido ?: return
    // True when any segment's song is missing from availableSongs. The card then warns that the
    // route is incomplete.
    val hayPreguntas = estado.medley.segments.any { cancionDe(estado, it.source.songId) == null }
    // Null means the duration could not be worked out. The content then hides the figure and may
    // show the reason instead.
    val duracionEstimada = recorrido.duracionEstimadaMs
    Column(verticalArrangement = Arrangement.spacedBy(Medidas.entreTarjetas)) {
        EncabezadoDeSeccion("Lo que va a sonar")
        Tarjeta {
            TarjetaDelRecorridoContenido(piezaIlegible = hayPreguntas, ejecucion = recorrido, duracion = duracionEstimada, tinta = tinta, state = estado)
        }
    }
}

// Contenido de la tarjeta del recorrido: cifras, avisos, nota del cálculo
// y la lista de pasos.
@Composable
private fun ColumnScope.TarjetaDelRecorridoContenido(
    piezaIlegible: Boolean,
    ejecucion: RecorridoDeEjecucion,
    duracion: Long?,
    tinta: Tinta,
    state: MedleyEditorState,
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(Medidas.aireGrande),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Singular or plural follows the count: exactly 1 reads "pasada", and 0 or 2 or more read
        // "pasadas".
        CifraConEtiqueta(
            numero = ejecucion.totalDePasadas.toString(),
            etiqueta = if (ejecucion.totalDePasadas == 1) "pasada" else "pasadas",
        )
        // La duración se muestra SÓLO si se pudo calcular: si no, no hay
        // cifra que inventar. Lo que falta se dice abajo, con su razón.
        if (duracion != null) {
            // The label names the bpmEfectivo the estimate was made at, next to the figure in
            // minutes and seconds, or hours and minutes.
            CifraConEtiqueta(
                numero = duracionEnPalabras(duracion),
                etiqueta = "aprox. a ${ejecucion.bpmEfectivo} BPM",
            )
        }
    }
        // Una pieza que no se puede leer deja la ruta incompleta y el
        // popurrí sin poder tocarse.
        if (piezaIlegible) {
            // Shown with the problem tone because the route is missing that piece's sections.
            AvisoEnLinea(
                texto = "Hay una pieza que no se puede leer, así que esta ruta " +
                    "está incompleta: mientras siga así, el popurrí no se puede " +
                    "tocar.",
                tono = TonoDeEstado.PROBLEMA,
            )
        }
    // Las referencias cuyo contenido falta no suman en esta ruta.
    if (ejecucion.referenciasQueFaltan.isNotEmpty()) {
        // Each missing reference is quoted and joined with commas; for two references the text
        // reads "Falta contenido de «a», «b»: …".
        AvisoEnLinea(
            texto = "Falta contenido de " +
                ejecucion.referenciasQueFaltan.joinToString(", ") { "«$it»" } +
                ": lo que falta no suma en esta ruta.",
            tono = TonoDeEstado.PROBLEMA,
        )
    }
        // A reason is shown only when the duration is missing. A reason that arrives next to a
        // computed duration is not displayed.
        val porQueNoHayDuracion = ejecucion.porQueNoHayDuracion
        if (duracion == null && porQueNoHayDuracion != null) {
            AvisoEnLinea(
                texto = porQueNoHayDuracion,
                tono = TonoDeEstado.BORRADOR,
            )
        }
        // Nota fija del cálculo: la duración es el tiempo al tempo del
        // popurrí, sin las esperas del director ni los cambios de tempo en
        // vivo. El silencio que trae una transición sólo se menciona si
        // algún paso lo trae.
        val hayPausa = ejecucion.pasos.any { it.salida is Transition.WithSilence }
        // Without a pause the note ends right after "en vivo" with a full stop; with one, the
        // silence clause goes before the full stop.
        val texto = buildString {
            append("Estimación al tempo del popurrí, sin contar las esperas del director ni los cambios de tempo en vivo")
            if (hayPausa) {
                append(", ni el silencio que trae alguna pieza: no se ejecuta")
            }
            append(".")
        }
        Text(
            text = texto,
            color = tinta.textoSecundario,
            style = Tipografia.secundario,
        )
        // Se listan hasta 40 pasos; del resto sólo se dice cuántos quedan.
        Filo()
        // Rows use the step's own numero, so they keep the route's numbering even though the list
        // is cut short.
        val pasos = ejecucion.pasos
        // take(RECORRIDO_MAX_FILAS) returns the whole list when it is shorter. With 55 steps, 40
        // rows are drawn and the line below reads "y 15 pasadas más".
        val visibles = pasos.take(RECORRIDO_MAX_FILAS)
        visibles.forEach { paso ->
            FilaDelRecorrido(paso, state)
        }
        // The remainder line appears only when steps were actually cut.
        if (pasos.size > visibles.size) {
            Text(
                text = "y ${pasos.size - visibles.size} pasadas más",
                color = tinta.textoSecundario,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                style = Tipografia.secundario,
            )
        }
}

/**
 * One route step: its number, the section name, the song it comes from, an optional lap badge and
 * its exit label.
 */
@Composable
private fun FilaDelRecorrido(paso: PasoDelRecorrido, state: MedleyEditorState) {
    val tinta = LocalTinta.current
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(Medidas.airePequeno),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = paso.numero.toString(),
            color = tinta.textoSecundario,
            maxLines = 1,
            style = Tipografia.cifra,
        )
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(Medidas.airePequeno),
        ) {
            Text(
                text = paso.seccion,
                color = tinta.textoPrincipal,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                style = Tipografia.titulo,
            )
            // Steps carry the song id as a plain string, so the match is made against id.value. An
            // unknown id shows "No disponible".
            val titulo = tituloDeLaCancion(state, paso.deLaCancion) ?: "No disponible"
            Text(
                text = "de «$titulo»",
                color = tinta.textoSecundario,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                style = Tipografia.secundario,
            )
        }
        // Sólo se etiqueta la vuelta si hay más de una.
        if (paso.pasadas > 1) {
            Pastilla(
                texto = "vuelta ${paso.pasada} de ${paso.pasadas}",
                color = tinta.textoPrincipal,
            )
        }
        // The exit label always follows, even on the last step.
        Pastilla(
            texto = paso.salida.label(),
            color = tinta.textoSecundario,
        )
    }
}

/**
 * Editor de popurrís (`feature/editor`).
 */

@Composable
private fun TarjetaDeDatos(
    state: MedleyEditorState,
    onEvento: (MedleyEditorEvent) -> Unit,
    onHoja: (Hoja) -> Unit,
) {
    // Counts pieces whose song is not among availableSongs. This is the same test that decides "No
    // disponible" elsewhere.
    val piezasSinResolver = state.medley.segments.count { cancionDe(state, it.source.songId) == null }
    // Counts the sections that would actually sound, repeats included; see seccionesQueSuenan.
    val secciones = seccionesQueSuenan(state)

    // The card holds the title, the counts, the tempo and key selectors, the notes and the draft
    // notice.
    Tarjeta {
        EncabezadoDeSeccion(texto = "Datos")

        // The error text appears whenever hasSavableTitle is false, and the same flag keeps the
        // save button inactive.
        Campo(
            valor = state.titleInput,
            onValor = { onEvento(MedleyEditorEvent.SetTitle(it)) },
            etiqueta = "Título",
            marcador = "Por ejemplo, Popurrí de entrada",
            error = "El popurrí necesita un nombre para guardarse.".takeIf { !state.hasSavableTitle },
            maxCaracteres = 80,
        )

        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(Medidas.aireGrande),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Pieces and sections use the same rule: exactly 1 takes the singular form.
            CifraConEtiqueta(state.medley.segments.size.toString(), if (state.medley.segments.size == 1) "pieza" else "piezas")
            // A piece with repeat 2 over a three-section range adds 6 to this figure.
            CifraConEtiqueta(secciones.toString(), if (secciones == 1) "sección" else "secciones")
            when {
                // The pill appears only with at least one unresolved piece. Its text is "1 sin
                // resolver" or "n sin resolver".
                piezasSinResolver > 0 -> PastillaDeEstado(
                    if (piezasSinResolver == 1) "1 sin resolver" else "$piezasSinResolver sin resolver",
                    TonoDeEstado.PROBLEMA,
                )
            }
        }

        // Tempo: la cifra actual o, en Corriente, la procedencia.
        CampoDeSeleccion(
            etiqueta = "Tempo de todo el popurrí",
            valor = state.medley.tempoOverride?.toString() ?: "El de la primera pieza",
            onAbrir = { onHoja(Hoja.TempoDelPopurri) },
            vacio = state.medley.tempoOverride == null,
            descripcion = state.medley.tempoOverride
                ?.let { "Cambiar el tempo único del popurrí, ahora $it" }
                ?: "Poner un tempo único para todo el popurrí",
            valorDe = if (state.medley.tempoOverride == null) ValorDeCampo.CORRIENTE else ValorDeCampo.CIFRA,
        )

        // With no key override, the field shows "La de cada canción" and uses the CORRIENTE look.
        // With an override, it shows the override's toString and the CIFRA look.
        CampoDeSeleccion(
            etiqueta = "Tonalidad de todo el popurrí",
            valor = state.medley.keyOverride?.toString() ?: "La de cada canción",
            onAbrir = { onHoja(Hoja.TonalidadDelPopurri) },
            vacio = state.medley.keyOverride == null,
            descripcion = state.medley.keyOverride
                ?.let { "Cambiar la tonalidad del popurrí, ahora $it" }
                ?: "Poner una tonalidad para todo el popurrí",
            valorDe = if (state.medley.keyOverride == null) ValorDeCampo.CORRIENTE else ValorDeCampo.CIFRA,
        )

        // A null note is shown as an empty field. Each keystroke sends SetNotes with the full new
        // text.
        Campo(
            valor = state.medley.notes ?: "",
            onValor = { onEvento(MedleyEditorEvent.SetNotes(it)) },
            etiqueta = "Notas",
            ayuda = "Solo para ti. No entra en la pantalla de directo.",
            marcador = "Cuándo se toca, con qué entra…",
            unaLinea = false,
            maxCaracteres = 300,
        )

        // The draft notice depends only on the medley's isExecutable().
        if (!state.medley.isExecutable()) {
            AvisoEnLinea(
                texto = "Este popurrí es un borrador: con una pieza ya se puede tocar.",
                tono = TonoDeEstado.BORRADOR,
            )
        }
    }
}

/**
 * Looks songs up by their string id. This fits route steps, which carry the id as a string, not as
 * a SongId.
 */
private fun tituloDeLaCancion(state: MedleyEditorState, songId: String): String? =
    state.availableSongs.firstOrNull { it.id.value == songId }?.title

/**
 * Rounds to the nearest second, then picks a format. 3,725,400 ms becomes 3,725 s and prints "1 h
 * 2 min", dropping the seconds. 59,600 ms rounds to 60 s and prints "1:00".
 */
fun duracionEnPalabras(milisegundos: Long): String {
    // Adding 500 before the integer division rounds half-up: 1,499 ms gives 1 s and 1,500 ms gives
    // 2 s.
    val totalSegundos = (milisegundos + 500) / 1000
    val horas = totalSegundos / 3600
    val minutos = (totalSegundos % 3600) / 60
    val segundos = totalSegundos % 60
    // Below one hour the minutes are not padded, but the seconds are padded to two digits: 65 s
    // prints "1:05".
    return if (horas > 0) {
        "$horas h $minutos min"
    } else {
        "$minutos:${segundos.toString().padStart(2, '0')}"
    }
}

/**
 * Las piezas del popurrí, en orden. La tira y el resumen dicen la forma; una tarjeta por pieza con
 * su descripción, y al final el botón para añadir otra.
 */
@Composable
private fun BloqueDePiezas(state: MedleyEditorState, hayPregunta: Boolean, onHoja: (Hoja) -> Unit) {
    // With no pieces, a single empty state with an add action replaces the strip, the summary, the
    // notices, the list and the bottom button.
    val tinta = LocalTinta.current
    Column(
        verticalArrangement = Arrangement.spacedBy(Medidas.entreTarjetas),
        horizontalAlignment = Alignment.Start,
    ) {
        EncabezadoDeSeccion(texto = "Piezas, en orden")

        if (state.medley.segments.isEmpty()) {
            Estado(
                titulo = "Este popurrí todavía no tiene piezas",
                detalle = "Un popurrí es una cadena de trozos de tus canciones. " +
                    "Elige una canción y el tramo de secciones que entra, y después ordena las piezas como las vas a tocar.",
                glifo = Glifo.POPURRI,
                accion = "Añadir una pieza",
                onAccion = { onHoja(Hoja.AnadirPieza) },
            )
        } else {
            // One boolean per piece, in order, telling whether its song resolves. The strip's
            // links follow list order.
            TiraDeEslabones(
                resueltos = state.medley.segments.map { segmento -> cancionDe(state, segmento.source.songId) != null },
            )

            // Reads, for example, "4 piezas" or "4 piezas · 1 sin resolver"; see resumenDePiezas.
            Text(
                text = resumenDePiezas(state),
                style = Tipografia.secundario,
                color = tinta.textoSecundario,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )

            // manualTransitions holds 0-based positions, which are shown 1-based in the notice.
            if (state.manualTransitions.isNotEmpty()) {
                // Las piezas se nombran por su número en la lista ("las piezas 2, 4, 7 esperan al director").
                val piezas = state.manualTransitions.joinToString(", ") { indice -> (indice + 1).toString() }
                AvisoEnLinea(
                    texto = "Las piezas $piezas esperan al director: la música se detiene ahí hasta que la arranques.",
                    tono = TonoDeEstado.BORRADOR,
                )
            }

            // Si la última pieza termina en una sección abierta, no se sabe cuándo acaba el popurrí.
            val ultimoSegmento = if (state.medley.segments.isNotEmpty()) state.medley.segments.last() else null
            // Looks only at the final piece. Whether earlier pieces end open is flagged on their
            // own rows.
            if (ultimoSegmento != null && terminaEnAbierta(state, ultimoSegmento)) {
                AvisoEnLinea(
                    texto = "La última pieza termina en una sección abierta: no se sabe cuándo termina, " +
                        "de modo que no puede haber nada detrás.",
                    tono = TonoDeEstado.BORRADOR,
                )
            }

            // A row is flagged only when its piece ends on an open section and is not the last
            // piece, since an open ending is allowed only at the end.
            state.medley.segments.forEachIndexed { indice, segmento ->
                val cancion = cancionDe(state, segmento.source.songId)
                FilaDePieza(
                    numero = indice + 1,
                    total = state.medley.segments.size,
                    segmento = segmento,
                    cancion = cancion,
                    abiertaYNoEsLaUltima = terminaEnAbierta(state, segmento) &&
                        indice != state.medley.segments.lastIndex,
                    onOpciones = { onHoja(Hoja.OpcionesDePieza(segmento.id)) },
                )
            }

            // Fuera de la lista de piezas: no es una de ellas.
            Boton(
                texto = "Añadir pieza",
                onClick = { onHoja(Hoja.AnadirPieza) },
                jerarquia = JerarquiaDeBoton.SECUNDARIA,
                activo = !hayPregunta,
                descripcion = "Añadir una pieza al final del popurrí",
                glifo = Glifo.MAS,
                anchoCompleto = true,
            )

            Text(
                text = "El orden de esta lista es el orden en que suena. Ábrela con los tres puntos " +
                    "para subir, bajar o quitar una pieza.",
                style = Tipografia.secundario,
                color = tinta.textoSecundario,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}

/**
 * Una pieza del popurrí como tarjeta: número, canción y tramo. Tocarla abre sus opciones.
 */
@Composable
private fun FilaDePieza(
    numero: Int,
    total: Int,
    segmento: Segment,
    cancion: SongOption?,
    abiertaYNoEsLaUltima: Boolean,
    onOpciones: () -> Unit,
) {
    val tinta = LocalTinta.current
    // The same range text feeds both the visible second line and the screen-reader sentence.
    val tramo = tramoEnPalabras(cancion, segmento.source)
    // The card's description for screen readers: the whole piece in one sentence.
    val descripcion = descripcionDePieza(numero, total, segmento, cancion, tramo, abiertaYNoEsLaUltima)

    // Tapping anywhere on the card opens the piece's options, just like the three-dots key inside
    // it.
    Tarjeta(
        onClick = onOpciones,
        descripcion = descripcion,
        relleno = PaddingValues(
            start = Medidas.aireMedio,
            top = Medidas.aire,
            end = Medidas.aireMini,
            bottom = Medidas.aire,
        ),
    ) {
        // The open-ending flag passed down is already limited to pieces that are not last.
        FilaDePiezaContent(numero, tinta, tramo, abiertaYNoEsLaUltima, segmento, cancion, onOpciones)
    }
}

// Composables that draw one row of a song piece in the editor and the row of tags that
// describes that piece.

@Composable
private fun PastillasDeLaPieza(
    segment: Segment,
    terminaSinResolver: Boolean
) {
    // Draws the tags under a piece. They wrap onto further lines when the row is too narrow.
    val tinta = LocalTinta.current
    FlowRow(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(Medidas.airePequeno),
        verticalArrangement = Arrangement.spacedBy(Medidas.airePequeno)
    ) {
        Pastilla(texto = "Canción")
        // The repeat tag appears only from 2 upward, written as "×2 veces".
        if (segment.repeat.times > 1) {
            Pastilla(
                texto = "×${segment.repeat.times} veces",
                color = tinta.textoPrincipal
            )
        }
        Pastilla(
            texto = segment.transition.label(),
            color = tinta.textoSecundario
        )
        // The open-ending tag appears only for a piece that ends open and is not the last.
        if (terminaSinResolver) {
            PastillaDeEstado(texto = "Termina abierta", estado = TonoDeEstado.PROBLEMA)
        }
    }
}

/**
 * Lays out one piece row: a number column, a title with an optional "No disponible" status, the
 * range line and its tags, and the options key at the end.
 */
@Composable
private fun ColumnScope.FilaDePiezaContent(
    numero: Int,
    tinta: Tinta,
    etiqueta: String,
    terminaSinResolver: Boolean,
    segment: Segment,
    option: SongOption?,
    onOpciones: () -> Unit
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(Medidas.airePequeno),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            text = numero.toString(),
            color = tinta.textoSecundario,
            style = Tipografia.cifra,
            maxLines = 1
        )
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(Medidas.airePequeno)
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(Medidas.airePequeno),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The title takes the spare width, so the status pill and the options key keep
                // their size and a long title is cut with an ellipsis.
                Text(
                    text = option?.title ?: "No disponible",
                    modifier = Modifier.weight(1f),
                    color = tinta.textoPrincipal,
                    style = Tipografia.titulo,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
                // A missing song gets both the fallback title and a problem pill, so the state is
                // not conveyed by text colour alone.
                if (option == null) {
                    PastillaDeEstado(texto = "No disponible", estado = TonoDeEstado.PROBLEMA)
                }
            }
            Text(
                text = etiqueta,
                color = tinta.textoSecundario,
                style = Tipografia.secundario,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
            PastillasDeLaPieza(segment, terminaSinResolver)
        }
        // The key's accessible label includes the piece number, for example "Opciones de la pieza
        // 3".
        TeclaDeIcono(
            glifo = Glifo.PUNTOS,
            descripcion = "Opciones de la pieza $numero",
            onClick = onOpciones
        )
    }
}

/**
 * El aviso de retroalimentación (guardado, exportación). Empieza visible en cada texto nuevo: tocarlo lo esconde
 * hasta que cambie, así un aviso repetido vuelve a aparecer.
 */
@Composable
private fun AvisoDeFeedback(
    texto: String?,
    esError: Boolean,
) {
    // A null text draws nothing and creates no dismissal state.
    texto ?: return
    // Visible por defecto y descartado a mano; su clave es el texto, de modo que el mensaje siguiente y el anterior
    // llevan estados distintos y un texto que vuelve a aparecer arranca visible de nuevo.
    var cerrado by remember(texto) { mutableStateOf(false) }
    // Once dismissed, the notice stays hidden until a different text arrives.
    if (cerrado) return
    // Closing only flips the local flag; the view model's feedback stays as it is.
    Aviso(texto = texto, esError = esError, onCerrar = { cerrado = true })
}

/** El bloque para deshacer, rehacer y descartar, con la definición breve de la diferencia entre estas dos últimas. */
@Composable
private fun BloqueDeAcciones(
    state: MedleyEditorState,
    hayPregunta: Boolean,
    onEvento: (MedleyEditorEvent) -> Unit,
) {
    // Undo, redo and discard all stay inactive while a question is pending, and each one also
    // needs its own state flag.
    val tinta = LocalTinta.current
    // Las teclas se desactivan mientras haya una pregunta pendiente de respuesta.
    Column(verticalArrangement = Arrangement.spacedBy(Medidas.airePequeno)) {
        EncabezadoDeSeccion("Deshacer y descartar")
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(Medidas.aire),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Undo is active only when canUndo is true and no question is pending; redo follows
            // the same rule with canRedo.
            TeclaDeIcono(Glifo.ANTERIOR, "Deshacer el último cambio", onClick = { onEvento(MedleyEditorEvent.Undo) }, color = tinta.textoPrincipal, activa = state.canUndo && !hayPregunta)
            TeclaDeIcono(Glifo.SIGUIENTE, "Rehacer el cambio deshecho", onClick = { onEvento(MedleyEditorEvent.Redo) }, color = tinta.textoPrincipal, activa = state.canRedo && !hayPregunta)
            // Descartar es destructivo, así que se invita a usarlo solo mientras haya algo que perder.
            TeclaDeIcono(Glifo.REINICIAR, "Descartar los cambios y volver a lo último guardado", activa = state.isDirty && !hayPregunta, onClick = { onEvento(MedleyEditorEvent.Revert) })
        }

        // The text tells apart undo and redo, which move through session changes, from discard,
        // which returns to the last saved state and cannot be undone.
        Text(
            text = "Deshacer y rehacer mueven los cambios de esta sesión. Descartar vuelve a lo último guardado, y eso no se puede deshacer.",
            style = Tipografia.secundario,
            color = tinta.textoSecundario,
            maxLines = 3,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

/**
 * Hoja para añadir una pieza: el campo de búsqueda, la lista de canciones y, una vez elegida,
 * el selector del tramo (inicio y fin).
 */
@Composable
private fun HojaAnadirPieza(
    state: MedleyEditorState,
    onAnadir: (SongId, SectionId, SectionId) -> Unit,
    onCancelar: () -> Unit,
) {
    val tinta = LocalTinta.current
    // These four holders are remembered without keys, so the query, the chosen song and the range
    // survive recompositions while the sheet stays open.
    val busqueda = remember { mutableStateOf("") }
    val elegida = remember { mutableStateOf<SongId?>(null) }
    val inicio = remember { mutableStateOf(0) }
    val fin = remember { mutableStateOf(0) }
    val query by busqueda
    val selectedId by elegida
    val startIndex by inicio
    val endIndex by fin

    // The chosen song is resolved again on each composition. If it disappears from availableSongs,
    // the selection reads as null and the range UI goes away.
    val selectedSong: SongOption? = state.availableSongs.firstOrNull { it.id == selectedId }
    // The query is trimmed and matched as a case-insensitive substring of the title. A blank query
    // returns the full list.
    val filtered = remember(state.availableSongs, query) {
        val q = query.trim()
        if (q.isEmpty()) {
            state.availableSongs
        } else {
            state.availableSongs.filter { it.title.contains(q, ignoreCase = true) }
        }
    }

    // With no song chosen, both lists are empty, so no range can be built.
    val inicios = selectedSong?.let { iniciosValidos(it) } ?: emptyList()
    // The valid ends depend on the current start, so they are recomputed whenever the start
    // changes.
    val finales = selectedSong?.let { indicesDeFinValidos(it, startIndex) } ?: emptyList()

    // La referencia solo se emite si hay canción y un tramo válido.
    val reference = selectedSong?.takeIf { startIndex in inicios && endIndex in finales }
        ?.let { song -> song.sectionIds[startIndex] to song.sectionIds[endIndex] }

    HojaDelEditor(
        titulo = "Añadir una pieza",
        detalle = "Elige la canción y el tramo de secciones que entra en el popurrí. " +
            "Se añade al final: después lo mueves donde quieras.",
        accion = "Añadir",
        activa = reference != null,
        descripcionDeAccion = selectedSong?.let { "Añadir el tramo elegido de «${it.title}» al final" },
        onAccion = {
            val song = selectedSong
            val ref = reference
            if (song != null && ref != null) {
                // The action is inactive without a reference, and this check repeats that guard
                // inside the callback.
                onAnadir(song.id, ref.first, ref.second)
            }
        },
        onCancelar = onCancelar,
    ) {
        HojaAnadirPiezaContenido(
            ui = state,
            resultados = filtered,
            cancionElegida = selectedSong,
            iniciosValidos = inicios,
            finesValidos = finales,
            tramoElegido = reference,
            tinta = tinta,
            bUsqueda = busqueda,
            idElegido = elegida,
            secInicio = inicio,
            secFin = fin,
        )
    }
}

/**
 * El contenido de la hoja de «Añadir pieza»: el aviso de pieza final abierta,
 * el buscador de canciones, la lista de resultados y el elegidor de tramo.
 */
@Composable
private fun HojaAnadirPiezaContenido(
    ui: MedleyEditorState,
    resultados: List<SongOption>,
    cancionElegida: SongOption?,
    iniciosValidos: List<Int>,
    finesValidos: List<Int>,
    tramoElegido: Pair<SectionId, SectionId>?,
    tinta: Tinta,
    bUsqueda: MutableState<String>,
    idElegido: MutableState<SongId?>,
    secInicio: MutableState<Int>,
    secFin: MutableState<Int>,
) {
    // If the current last piece ends open, the user is warned before adding anything after it.
    val ultimaPieza = ui.medley.segments.lastOrNull()
    if (ultimaPieza != null && terminaEnAbierta(ui, ultimaPieza)) {
        AvisoEnLinea(
            texto = "La última pieza termina en una sección abierta. Si añades algo " +
                "detrás, el popurrí quedará marcado: una sección abierta no se sabe " +
                "cuándo termina.",
            tono = TonoDeEstado.BORRADOR,
        )
    }

    Buscador(
        valor = bUsqueda.value,
        onValor = { bUsqueda.value = it },
        marcador = "Buscar una canción por su título",
    )

    when {
        // Having no songs at all takes priority over having no matches, so an empty library is
        // never reported as a search miss.
        ui.availableSongs.isEmpty() -> Estado(
            titulo = "Todavía no hay canciones",
            detalle = "Un popurrí se construye con trozos de canciones que ya existen. " +
                "Crea una canción con sus secciones y aparecerá aquí.",
            glifo = Glifo.CANCION,
        )

        // Clearing the search from here writes an empty query, which restores the full list.
        resultados.isEmpty() -> Estado(
            titulo = "Ninguna canción coincide",
            detalle = "No hay ninguna canción cuyo título contenga «${bUsqueda.value.trim()}».",
            glifo = Glifo.BUSCAR,
            accion = "Quitar la búsqueda",
            onAccion = { bUsqueda.value = "" },
        )

        else -> Apartado("De qué canción sale la pieza") {
            Column(verticalArrangement = Arrangement.spacedBy(Medidas.airePequeno)) {
                // A song without sections gets a reason string. That makes its card inactive, so
                // it cannot be chosen.
                resultados.forEach { cancion ->
                    FilaDeCancionElegible(
                        cancion,
                        cancion.id == idElegido.value,
                        if (cancion.hasSections) null
                        else "Todavía no tiene secciones: un popurrí se arma con " +
                            "trozos de canciones que ya las tienen.",
                        {
                            // Choosing a song selects its widest valid range. Sections [normal,
                            // normal, open, normal] give start 0 and end 1.
                            idElegido.value = cancion.id
                            // Por defecto se engancha la canción entera.
                            secInicio.value = iniciosValidos(cancion).firstOrNull() ?: 0
                            // If there are no valid ends, the end falls back to the start index.
                            // Such a range fails the membership test, and the add action stays
                            // inactive.
                            secFin.value = indicesDeFinValidos(cancion, secInicio.value).lastOrNull()
                                ?: secInicio.value
                        },
                    )
                }
            }
        }
    }

    // El elegidor de tramo solo aparece con una canción elegida.
    if (cancionElegida != null) {
        // Se avisa de las secciones abiertas, que no aparecen como final de un tramo.
        val abiertas = cancionElegida.sectionNames
            .filterIndexed { i, _ -> cancionElegida.sectionIsOpen[i] }
        // Open sections are found by position, reading sectionIsOpen at the same index as each
        // name.
        if (abiertas.isNotEmpty()) {
            AvisoEnLinea(
                texto = "Esta canción tiene una sección abierta " +
                    "(${abiertas.joinToString(", ")}). Una sección abierta no tiene " +
                    "final conocido: solo se admite entera y como última pieza, de " +
                    "modo que aquí no aparece como final de un tramo.",
                tono = TonoDeEstado.BORRADOR,
            )
        }
        if (iniciosValidos.isNotEmpty()) {
            Apartado("Desde qué sección") {
                // La posición del chip no es el índice de la sección: se traduce
                // con la lista de inicios válidos.
                val nombres = iniciosValidos.map { cancionElegida.sectionNames[it] }
                // This maps the stored section index back to its chip position. An index that is
                // not a valid start gives -1.
                val posInicio = iniciosValidos.indexOf(secInicio.value)
                SelectorDeChips(
                    opciones = nombres,
                    seleccionada = posInicio,
                    onElegir = { elegirInicioDePieza(iniciosValidos, cancionElegida, secInicio, secFin, it) },
                    descripcionDe = { "Desde ${cancionElegida.sectionNames[iniciosValidos[it]]}" },
                )
            }
        }
        if (finesValidos.isNotEmpty()) {
            Apartado("Hasta qué sección") {
                // Igual que con el inicio: la posición visible no es el índice.
                val nombres = finesValidos.map { cancionElegida.sectionNames[it] }
                // Same mapping for the end. Picking a chip stores the section index, not the chip
                // position.
                val posFin = finesValidos.indexOf(secFin.value)
                SelectorDeChips(
                    opciones = nombres,
                    seleccionada = posFin,
                    onElegir = { secFin.value = finesValidos[it] },
                    descripcionDe = { "Hasta ${cancionElegida.sectionNames[finesValidos[it]]}" },
                )
            }
        }
        // Dice qué tramo de la canción entra en el popurrí.
        tramoElegido?.let { (desde, hasta) ->
            Text(
                text = "Entra: ${tramoEnPalabras(cancionElegida, SourceRef(cancionElegida.id, desde, hasta))}",
                style = Tipografia.cuerpo,
                color = tinta.textoPrincipal,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }

}

/** Tarjeta de una canción que se puede elegir como pieza del popurrí. */
@Composable
private fun FilaDeCancionElegible(
    option: SongOption,
    elegida: Boolean,
    motivo: String?,
    onElegir: () -> Unit
) {
    // A card is either selectable or shows why it is not. Being chosen and being selectable are
    // separate flags.
    val tinta = LocalTinta.current
    // Sin motivo la canción se puede elegir; si no, la tarjeta no responde y el motivo
    // se muestra en texto.
    val elegible = motivo == null
    // A null click handler leaves the card without a tap action.
    val gesto: (() -> Unit)? = if (elegible) onElegir else null
    // Descripción para TalkBack: si se puede elegir, si está elegida y el motivo.
    val estado = buildString {
        // A chosen, selectable song reads "Canción Título, se puede elegir, elegida"; a blocked
        // song adds ". " and its reason at the end.
        append("Canción ").append(option.title)
        append(if (elegible) ", se puede elegir" else ", no se puede elegir")
        if (elegida) append(", elegida")
        if (motivo != null) append(". ").append(motivo)
    }
    Tarjeta(
        destacada = elegida,
        onClick = gesto,
        descripcion = estado,
        relleno = PaddingValues(Medidas.aireMedio)
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(Medidas.airePequeno),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                option.title,
                color = if (elegible) tinta.textoPrincipal else tinta.textoSecundario,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                style = Tipografia.titulo,
                modifier = Modifier.weight(1f)
            )
            // The chosen and no-sections pills are independent, but a blocked song cannot become
            // chosen through this card.
            if (elegida) PastillaDeEstado("Elegida", TonoDeEstado.BIEN)
            if (!elegible) Pastilla("Sin secciones", color = tinta.textoSecundario)
        }
        // The song's facts line, for example "3 secciones · Intro, Verso, Coro".
        Text(
            datosDeLaCancion(option),
            color = tinta.textoSecundario,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            style = Tipografia.secundario
        )
        if (motivo != null) AvisoEnLinea(motivo, tono = TonoDeEstado.BORRADOR)
    }
}

/** El inicio elegido en la hoja de añadir pieza. */
private fun hojaAnadirPiezaDesde(state: MutableState<Int>): Int = state.value
/**
 * Writes the start index into the sheet's holder; its twin below does the same for the end.
 */
private fun hojaAnadirPiezaFijarDesde(state: MutableState<Int>, value: Int) {
    state.value = value
}
private fun hojaAnadirPiezaFijarHasta(state: MutableState<Int>, value: Int) {
    state.value = value
}

// Fija el inicio elegido y lleva el fin al último válido desde ese inicio.
private fun elegirInicioDePieza(
    inicios: List<Int>,
    opcion: SongOption,
    estadoDesde: MutableState<Int>,
    estadoHasta: MutableState<Int>,
    posicion: Int
) {
    // The chip position is turned into a section index before it is stored.
    hojaAnadirPiezaFijarDesde(estadoDesde, inicios[posicion])
    // The end jumps to the last valid end for the new start. If there is none, it takes the start
    // index, which leaves the range invalid.
    val hastaPorDefecto = indicesDeFinValidos(opcion, hojaAnadirPiezaDesde(estadoDesde)).lastOrNull()
    hojaAnadirPiezaFijarHasta(estadoHasta, hastaPorDefecto ?: hojaAnadirPiezaDesde(estadoDesde))
}

/** Hoja para elegir de qué sección a qué sección entra la canción de una pieza. */
@Composable
private fun HojaTramoDePieza(
    posicion: Int,
    segmento: Segment,
    opcion: SongOption?,
    onConfirmar: (startSectionId: SectionId, endSectionId: SectionId) -> Unit,
    onCancelar: () -> Unit
) {
    val tinta = LocalTinta.current

    // An unresolved song, or one with no sections, gets an information-only sheet whose action
    // simply cancels.
    if (opcion == null || !opcion.hasSections) {
        HojaDelEditor(
            titulo = "Tramo de la pieza $posicion",
            detalle = "No se pudo leer la canción de esta pieza, así que no hay secciones que " +
                "elegir. Quita la pieza y vuelve a añadirla cuando la canción esté disponible.",
            accion = "Entendido",
            onAccion = onCancelar,
            onCancelar = onCancelar
        ) { }
        return
    }

    // The sheet starts from the piece's stored range when it is still valid. Otherwise it falls
    // back to the first valid start and to the last valid end from that start.
    val inicios = iniciosValidos(opcion)
    val desdeDelTramo = opcion.sectionIds.indexOf(segmento.source.startSectionId)
    // indexOf gives -1 for a section that no longer exists, and -1 is never in inicios, so this
    // falls back as well.
    val desdeInicial = if (desdeDelTramo in inicios) desdeDelTramo else inicios.firstOrNull() ?: 0
    val finesIniciales = indicesDeFinValidos(opcion, desdeInicial)
    val hastaDelTramo = opcion.sectionIds.indexOf(segmento.source.endSectionId)
    val hastaInicial = if (hastaDelTramo in finesIniciales) hastaDelTramo else finesIniciales.lastOrNull() ?: desdeInicial

    // Both holders are keyed on the segment id and on the initial index, so a change to the stored
    // range resets the user's picks.
    val estadoDesde = remember(segmento.id, desdeInicial) { mutableStateOf(desdeInicial) }
    val estadoHasta = remember(segmento.id, hastaInicial) { mutableStateOf(hastaInicial) }
    val desde by estadoDesde
    val hasta by estadoHasta
    // Recomputed from the live start, so the end chips always match the start currently picked.
    val finesValidos = indicesDeFinValidos(opcion, desde)
    // A pair is produced only while both indices are valid together; otherwise the confirm action
    // is disabled through activa.
    val tramo = if (desde in inicios && hasta in finesValidos) {
        // Indices are turned back into SectionIds only when the pair is valid.
        opcion.sectionIds[desde] to opcion.sectionIds[hasta]
    } else {
        null
    }

    HojaDelEditor(
        titulo = "Tramo de la pieza $posicion",
        detalle = "De qué sección a qué sección entra «${opcion.title}» en el popurrí. La " +
            "canción no se toca: el popurrí solo la referencia.",
        accion = "Aplicar",
        activa = tramo != null,
        onAccion = {
            if (tramo != null) onConfirmar(tramo.first, tramo.second)
        },
        onCancelar = onCancelar
    ) {
        // Passes the holders themselves, so the chip sections below write straight into this
        // sheet's state.
        HojaTramoDePieza(tramo, opcion, tinta, inicios, estadoDesde, estadoHasta, finesValidos)
    }
}

/**
 * The two states hold section indices into opcion.sectionNames, the start in estadoDesde and the end
 * in estadoHasta. inicios and finesValidos are the allowed starts and ends.
 */
@Composable
private fun HojaTramoDePieza(
    tramo: Pair<SectionId, SectionId>?,
    opcion: SongOption,
    tinta: Tinta,
    inicios: List<Int>,
    estadoDesde: MutableState<Int>,
    estadoHasta: MutableState<Int>,
    finesValidos: List<Int>,
) {
    // Indices into opcion.sectionNames must exist, which assumes sectionIds, sectionNames and
    // sectionIsOpen have the same length.
    Apartado("Desde qué sección") {
        val nombres = inicios.map { opcion.sectionNames[it] }
        val elegido = inicios.indexOf(estadoDesde.value)
        // Keyed on inicios and opcion, so the callback is rebuilt when the valid starts change.
        val alElegir = remember(estadoDesde, inicios, estadoHasta, opcion) {
            { i: Int ->
                estadoDesde.value = inicios[i]
                // Al cambiar el inicio, el fin salta al último fin válido desde ahí.
                val hastaPorDefecto = indicesDeFinValidos(opcion, estadoDesde.value).lastOrNull()
                // Moving the start resets the end; with [normal, normal, open, normal], starting
                // at 3 sets the end to 3.
                estadoHasta.value = hastaPorDefecto ?: estadoDesde.value
            }
        }
        val descripcion = remember(opcion, inicios) {
            { i: Int -> "Desde ${opcion.sectionNames[inicios[i]]}" }
        }
        SelectorDeChips(nombres, elegido, alElegir, descripcionDe = descripcion)
    }
    // The end chips are built from finesValidos, which is derived from the current start.
    Apartado("Hasta qué sección") {
        val nombres = finesValidos.map { opcion.sectionNames[it] }
        // This is -1 when the current end is not in finesValidos.
        val elegido = finesValidos.indexOf(estadoHasta.value)
        // Keyed on finesValidos so a tap maps the chip position against the current list, not an
        // old one.
        val alElegir = remember(estadoHasta, finesValidos) {
            { i: Int ->
                estadoHasta.value = finesValidos[i]
            }
        }
        val descripcion = remember(opcion, finesValidos) {
            { i: Int -> "Hasta ${opcion.sectionNames[finesValidos[i]]}" }
        }
        SelectorDeChips(nombres, elegido, alElegir, descripcionDe = descripcion)
    }
    // The line describing the range appears only while the pair is valid.
    if (tramo != null) {
        Text(
            text = "Entra: ${tramoEnPalabras(opcion, SourceRef(opcion.id, tramo.first, tramo.second))}",
            color = tinta.textoPrincipal,
            overflow = TextOverflow.Ellipsis,
            maxLines = 2,
            style = Tipografia.cuerpo
        )
    }
}

/**
 * Builds the piece's options sheet in a fixed order: open song, change range, repeats, exit, the
 * move options that apply, and remove.
 */
@Composable
private fun HojaOpcionesDePieza(
    numero: Int,
    total: Int,
    segment: Segment,
    cancion: SongOption?,
    onAbrirCancion: () -> Unit,
    onHoja: (Hoja) -> Unit,
    onMover: (Int) -> Unit,
    onQuitar: () -> Unit,
    onCerrar: () -> Unit,
) {
    // A repeat of 1 reads "una vez"; any other count reads "n veces".
    val veces =
        if (segment.repeat.times == 1) "una vez" else "${segment.repeat.times} veces"
    val opciones = mutableListOf<OpcionDeHoja>()
    // The subtitle keeps "No disponible" when there is no song.
    val title: String = cancion?.title ?: "No disponible"
    // The sheet is closed before the song is opened, so it is no longer showing while the app
    // navigates to the song.
    val abrirCancion = remember(onCerrar, onAbrirCancion) {
        { onCerrar(); onAbrirCancion() }
    }
    opciones.add(OpcionDeHoja("Abrir «$title»", Glifo.CHEVRON_DERECHA, abrirCancion))
    val cambiarTramo = remember(onHoja, segment) {
        { onHoja(Hoja.TramoDePieza(segment.id)) }
    }
    opciones.add(OpcionDeHoja("Cambiar el tramo de secciones", Glifo.NOTA, cambiarTramo))
    val cambiarRepeticiones = remember(onHoja, segment) {
        { onHoja(Hoja.RepeticionesDePieza(segment.id)) }
    }
    opciones.add(OpcionDeHoja("Repeticiones: $veces", Glifo.BUCLE, cambiarRepeticiones))
    val cambiarSalida = remember(onHoja, segment) {
        { onHoja(Hoja.TransicionDePieza(segment.id)) }
    }
    opciones.add(OpcionDeHoja("Salida: ${segment.transition.label()}", Glifo.SIGUIENTE, cambiarSalida))
    // Move up is offered only when the piece is not first, and move down only when it is not last,
    // so the target position stays inside the list.
    if (numero > 1) {
        val subir = remember(onMover) {
            { onMover(-1) }
        }
        opciones.add(OpcionDeHoja("Subir una posición", Glifo.ARRIBA, subir))
    }
    if (numero < total) {
        val bajar = remember(onMover) {
            { onMover(1) }
        }
        opciones.add(OpcionDeHoja("Bajar una posición", Glifo.ABAJO, bajar))
    }
    val quitar = remember(onQuitar) {
        { onQuitar() }
    }
    opciones.add(OpcionDeHoja("Quitar del popurrí", Glifo.BORRAR, quitar, true))
    // The detail joins the title and the range text, for example "Título · Verso y Coro".
    HojaDeOpciones(
        "Pieza $numero de $total",
        opciones,
        onCerrar,
        detalle = "$title · ${tramoEnPalabras(cancion, segment.source)}"
    )
}

/** Hoja de un número acotado entre [minimo] y [maximo], con quitar si hay [onQuitar]. */
@Composable
internal fun HojaDeNumero(
    titulo: String, detalle: String, etiqueta: String, inicial: Int?, minimo: Int, maximo: Int, accion: String,
    onAplicar: (Int) -> Unit, onCancelar: () -> Unit,
    marcador: String? = null, ayuda: String? = null, etiquetaDeQuitar: String? = null, onQuitar: (() -> Unit)? = null,
) {
    // The text is remembered without keys, so later changes to inicial do not reach a sheet that
    // is already open.
    var texto by remember { mutableStateOf(inicial?.toString() ?: "") }
    val vacio = texto.trim().isEmpty()
    val numero = texto.trim().toIntOrNull()
    // A number outside minimo..maximo, or text that does not parse, leaves the action inactive.
    val valido = numero != null && numero in minimo..maximo
    // An empty field is an error only when there is no remove action. With a remove action, empty
    // just means nothing to apply yet.
    val aviso = when {
        vacio && onQuitar == null -> "Hace falta un número entre $minimo y $maximo."
        !vacio && !valido -> "Escribe un número entre $minimo y $maximo."
        else -> null
    }
    // Keyed on the parsed number, so the remembered action always applies the value currently
    // typed.
    val aplicar = remember(numero, valido, onAplicar) {
        {
            val n = numero
            if (n != null && valido) onAplicar(n)
        }
    }
    HojaDelEditor(
        titulo = titulo, detalle = detalle, accion = accion, onAccion = aplicar,
        activa = valido, onCancelar = onCancelar,
    ) {
        // Input keeps only digits and at most 4 of them. A pasted "1,500" becomes "1500", which is
        // still out of range for tempo.
        Campo(
            valor = texto,
            onValor = { nuevo -> texto = nuevo.filter(Char::isDigit).take(4) },
            etiqueta = etiqueta,
            ayuda = ayuda,
            error = aviso,
            soloNumeros = true,
            marcador = marcador,
        )
        // The remove button needs both a label and a callback.
        if (onQuitar != null && etiquetaDeQuitar != null) {
            BotonDeTexto(etiquetaDeQuitar, onClick = onQuitar, modifier = Modifier.fillMaxWidth())
        }
    }
}

// ─── Helpers de resolución ───

private fun segmentoDe(ui: MedleyEditorState?, id: SegmentId): Segment? =
    ui?.medley?.segments?.firstOrNull { it.id == id }

/**
 * indexOfFirst returns -1 when nothing matches, and that becomes null, so callers test for a
 * missing piece with a null check.
 */
private fun indiceDe(ui: MedleyEditorState?, id: SegmentId): Int? =
    ui?.medley?.segments?.indexOfFirst { it.id == id }?.takeIf { it >= 0 }

/**
 * Matches on the typed SongId. A null result is what the screen treats as an unresolved piece.
 */
private fun cancionDe(ui: MedleyEditorState, songId: SongId): SongOption? =
    ui.availableSongs.firstOrNull { it.id == songId }

/**
 * Los fines válidos de un tramo que empieza en [desde]: hasta antes de la
 * siguiente sección abierta. Terminar en una abierta solo se admite si es
 * la última sección y el tramo empieza en ella.
 */
private fun indicesDeFinValidos(option: SongOption, desde: Int): List<Int> {
    // A start outside the song's sections has no valid ends, and that also keeps it out of
    // iniciosValidos.
    if (desde !in option.sectionIds.indices) return emptyList()
    val ultimo = option.sectionIds.lastIndex
    // With no open section from desde on, every index from desde to the last is a valid end.
    val firstOpen = (desde..ultimo).firstOrNull { option.sectionIsOpen[it] } ?: return (desde..ultimo).toList()
    // With sections [normal, normal, open, normal], start 0 gives [0, 1], start 2 gives nothing
    // and start 3 gives [3]. If the last section is open, starting on it gives just that section.
    return when {
        firstOpen == ultimo && desde == ultimo -> listOf(ultimo)
        else -> (desde until firstOpen).toList()
    }
}

/**
 * En qué secciones puede EMPEZAR un tramo: las que tienen al menos un fin
 * válido (ver [indicesDeFinValidos]).
 */
private fun iniciosValidos(option: SongOption): List<Int> =
    option.sectionIds.indices.filter { indicesDeFinValidos(option, it).isNotEmpty() }

/** ¿El segmento termina en una sección abierta? */
private fun terminaEnAbierta(ui: MedleyEditorState, segment: Segment): Boolean {
    // An unresolved song counts as not ending open, so a missing song never raises the open-ending
    // warnings.
    val option = cancionDe(ui, segment.source.songId) ?: return false
    // Guards against an end section that is no longer in the song before reading sectionIsOpen.
    val index = option.sectionIds.indexOf(segment.source.endSectionId)
    return index >= 0 && option.sectionIsOpen[index]
}

/**
 * Turns a piece's range into words. A song that is not resolved, or a range whose ends are missing
 * or out of order, gets a fixed message instead.
 */
private fun tramoEnPalabras(cancion: SongOption?, source: SourceRef): String {
    if (cancion == null) return "No se pudo leer la canción de esta pieza"
    val start = cancion.sectionIds.indexOf(source.startSectionId)
    val end = cancion.sectionIds.indexOf(source.endSectionId)
    // A range running backwards, with the end before the start, is reported the same way as one
    // whose sections are gone.
    if (start < 0 || end < 0 || end < start) return "El tramo ya no existe en la canción"
    val nombres = cancion.sectionNames
    // n is the number of steps, not sections. With names [A, B, C, D], range 1 to 3 gives n = 2
    // and reads "B → D (3 secciones)".
    return when (val n = end - start) {
        0 -> nombres[start]
        1 -> "${nombres[start]} y ${nombres[end]}"
        else -> "${nombres[start]} → ${nombres[end]} (${n + 1} secciones)"
    }
}

/**
 * Joins the section count and the comma-separated section names with " · ".
 */
private fun datosDeLaCancion(opcion: SongOption): String {
    val fichas = mutableListOf<String>()
    // The count is taken from sectionIds while the names come from sectionNames.
    fichas += if (opcion.sectionIds.size == 1) "1 sección" else "${opcion.sectionIds.size} secciones"
    if (opcion.sectionNames.isNotEmpty()) fichas += opcion.sectionNames.joinToString(", ")
    return fichas.joinToString(" · ")
}

/**
 * Cuántas secciones TOCARÍAS de verdad: cada pieza suena su tramo tantas
 * veces como diga su repetición. Las piezas sin canción o con un tramo
 * que ya no existe no suman.
 */
private fun seccionesQueSuenan(ui: MedleyEditorState): Int =
    ui.medley.segments.sumOf { segment ->
        val option = cancionDe(ui, segment.source.songId) ?: return@sumOf 0
        val start = option.sectionIds.indexOf(segment.source.startSectionId)
        val end = option.sectionIds.indexOf(segment.source.endSectionId)
        // A missing start gives -1 and is caught here. A missing end with a valid start also lands
        // below the start, so it adds 0 as well.
        if (start < 0 || end < start) return@sumOf 0
        (end - start + 1) * segment.repeat.times
    }

/**
 * Builds the spoken sentence for a piece card, for example "Pieza 2 de 3: Título, Verso y Coro, se
 * toca 2 veces, sale …".
 */
private fun descripcionDePieza(
    numero: Int, total: Int, segment: Segment,
    cancion: SongOption?, tramo: String, abiertaYNoEsLaUltima: Boolean,
) = buildString {
    append("Pieza $numero de $total: ")
    append(cancion?.title ?: "No disponible")
    append(", ").append(tramo)
    // The repeat clause is added only from 2 upward, matching the visible tag.
    if (segment.repeat.times > 1) append(", se toca ${segment.repeat.times} veces")
    append(", sale ").append(segment.transition.label())
    if (abiertaYNoEsLaUltima) append(". Termina en una sección abierta y no es la última pieza: hay que arreglarlo")
}

/** Cuántas piezas hay y cuántas no resuelven su canción. */
private fun resumenDePiezas(ui: MedleyEditorState): String {
    // Four pieces with one unresolved read "4 piezas · 1 sin resolver"; with none unresolved, only
    // the count is shown.
    val total = piezasEnPalabras(ui.medley.segments.size)
    val rotas = ui.medley.segments.count { cancionDe(ui, it.source.songId) == null }
    if (rotas == 0) return total
    return "$total · $rotas sin resolver"
}

/**
 * Zero pieces read "todavía sin piezas", so the header never says "0 piezas".
 */
private fun piezasEnPalabras(n: Int) = when (n) {
    0 -> "todavía sin piezas"
    1 -> "1 pieza"
    else -> "$n piezas"
}

/**
 * The text the save bar pill shows, based only on isDirty.
 */
private fun estadoDeGuardado(ui: MedleyEditorState) =
    if (ui.isDirty) "Cambios sin guardar" else "Todo guardado"

/**
 * The pill's tone, which follows the same flag as its text.
 */
private fun tonoDeGuardado(ui: MedleyEditorState) =
    if (ui.isDirty) TonoDeEstado.BORRADOR else TonoDeEstado.BIEN

/**
 * The top bar subtitle. A dirty medley with three pieces reads "Con cambios sin guardar · 3
 * piezas", and a missing medley wins over loading.
 */
private fun cabeceraDelPopurri(ui: MedleyEditorState?, noExiste: Boolean): String = when {
    noExiste -> "Ya no está"
    ui == null -> "Leyendo…"
    else -> listOf(
        if (ui.isDirty) "Con cambios sin guardar" else "Guardado",
        piezasEnPalabras(ui.medley.segments.size)
    ).joinToString(" · ")
}
