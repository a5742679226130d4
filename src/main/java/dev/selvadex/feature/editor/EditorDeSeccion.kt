/*
 * Builds the Compose screen that edits one song section and the grid of chord cells it shows. The
 * screen collects three flows from the view model: the editor state, the not-found flag and the
 * read-failure flag. It keeps its own remembered flags for open dialogs, for the chord sheet's
 * position, for the measure whose time signature is being changed, for the card fold-out and for
 * the chords typed during this session. Edits go to the view model as SectionEditorEvent values
 * through onEvent, or as save, load and deleteSection calls. Two effects, one watching isDirty and
 * one watching feedback, finish or cancel the save-and-exit path. The grid reads its available
 * width to decide how many cells fit in a row, then splits each measure's positions into rows of
 * that size.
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
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import dev.selvadex.application.presentation.EditorMessages
import dev.selvadex.application.presentation.SectionEditorEvent
import dev.selvadex.application.presentation.displayChord
import dev.selvadex.domain.music.Duration
import dev.selvadex.domain.music.timeSignatureAt
import dev.selvadex.ui.Aire
import dev.selvadex.ui.Aviso
import dev.selvadex.ui.BarraDePantalla
import dev.selvadex.ui.Boton
import dev.selvadex.ui.BotonDeTexto
import dev.selvadex.ui.Cargando
import dev.selvadex.ui.Confirmacion
import dev.selvadex.ui.EncabezadoDeSeccion
import dev.selvadex.ui.Estado
import dev.selvadex.ui.Filo
import dev.selvadex.ui.Glifo
import dev.selvadex.ui.JerarquiaDeBoton
import dev.selvadex.ui.LocalTinta
import dev.selvadex.ui.Medidas
import dev.selvadex.ui.PastillaDeEstado
import dev.selvadex.ui.Tarjeta
import dev.selvadex.ui.TeclaDeIcono
import dev.selvadex.ui.TonoDeEstado
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import dev.selvadex.application.presentation.SectionEditorState
import dev.selvadex.domain.music.ChordEvent
import dev.selvadex.domain.music.SectionKind
import dev.selvadex.domain.music.TimeSignature
import dev.selvadex.ui.AvisoEnLinea
import dev.selvadex.ui.Tipografia
import dev.selvadex.ui.ValorDeCampo
import dev.selvadex.ui.colorDeSeccion
import dev.selvadex.ui.filoDeLuz

/** Aire entre columnas, en `dp`. */
private val aireEntreColumnasDp = 4f

/**
 * Editor de UNA sección: la barra con deshacer y rehacer, las tarjetas de acordes, de qué
 * sección es y de notas, la zona de peligro y la barra de guardado, con las hojas de cifrado
 * y de fórmula de compás y los diálogos de confirmación.
 */
@Composable
fun EditorDeSeccionScreen(viewModel: SectionEditorViewModel, onVolver: () -> Unit) {
    val tinta = LocalTinta.current

    // Collected with the lifecycle, so collection pauses while the screen is stopped. A null state
    // means nothing has been read yet, and the two flags choose between the not-found and retry
    // contents further down.
    val estado by viewModel.state.collectAsStateWithLifecycle()
    val noEncontrado by viewModel.notFound.collectAsStateWithLifecycle()
    val falloDeLectura by viewModel.falloDeLectura.collectAsStateWithLifecycle()

    // Se vuelve en cuanto el guardado pedido con «Guardar y salir» deja la sección limpia.
    var salirAlGuardar by remember { mutableStateOf(false) }
    // Diálogos: salir con cambios sin guardar y descartar los cambios.
    var dialogoSalir by remember { mutableStateOf(false) }
    var dialogoDescartar by remember { mutableStateOf(false) }
    // Diálogo para eliminar la sección.
    var dialogoEliminar by remember { mutableStateOf(false) }
    // Posición cuya hoja de cifrado está abierta (null = ninguna).
    var posicion by remember { mutableStateOf<Posicion?>(null) }
    // Compás cuya fórmula se está cambiando (null = ninguno abierto).
    var formulaDe by remember { mutableStateOf<Int?>(null) }
    // Si la tarjeta «Qué sección es» está desplegada.
    var queSeccionDesplegada by remember { mutableStateOf(false) }
    // Los acordes escritos en esta sesión, para ofrecerlos en la hoja de cifrado.
    var acordesUsados by remember { mutableStateOf(emptyList<String>()) }

    // Cuando el guardado de «guardar y salir» deja la sección sin cambios, se vuelve.
    LaunchedEffect(estado?.isDirty) {
        // The effect is keyed on isDirty, so it runs only when that flag changes. A save that
        // leaves the section clean is what triggers the exit. A null state means nothing has
        // loaded yet, so there is nothing to check.
        val actual = estado ?: return@LaunchedEffect
        if (salirAlGuardar && !actual.isDirty) {
            // The flag is cleared before leaving so that a later clean state, for example after
            // undoing back to the saved version, does not trigger a second exit.
            salirAlGuardar = false
            onVolver()
        }
    }
    // Si el guardado falla, ya no se sale: el error queda en la pantalla.
    LaunchedEffect(estado?.feedback) {
        // Keyed on the feedback value, so a new message re-runs the check. Only an error message
        // cancels the pending exit and leaves the user on the screen to read it; a non-error
        // message keeps the flag as it was.
        val aviso = estado?.feedback
        if (aviso != null && aviso.isError) salirAlGuardar = false
    }

    // Con cambios sin guardar, salir pide confirmación.
    val alSalir: () -> Unit = {
        if (estado?.isDirty == true) {
            // Only a state that exists and is dirty asks first. A null state, whether still
            // reading, not found or failed to read, counts as clean, so leaving is immediate.
            dialogoSalir = true
        } else {
            onVolver()
        }
    }
    // El gesto de «atrás» cierra primero lo que esté abierto y, si no hay nada, intenta salir.
    val alVolver: () -> Unit = {
        when {
            // Each back press closes only the first open item in this order: the exit dialog, the
            // discard dialog, the delete dialog, the chord sheet, then the time-signature sheet.
            // Only when nothing is open does it fall through to alSalir, which may itself open the
            // exit dialog.
            dialogoSalir -> { dialogoSalir = false }
            dialogoDescartar -> { dialogoDescartar = false }
            dialogoEliminar -> { dialogoEliminar = false }
            posicion != null -> { posicion = null }
            formulaDe != null -> { formulaDe = null }
            else -> { alSalir() }
        }
    }
    // While this screen is composed, the system back gesture is routed to alVolver instead of
    // leaving directly, so unsaved changes are never dropped by a back swipe.
    BackHandler(onBack = alVolver)

    // A plain local copy of the delegated state, so the null checks below can smart-cast it; a
    // property delegated with by cannot be smart-cast.
    val actual = estado
    Box(Modifier.fillMaxSize()) {
        Column(Modifier.fillMaxSize()) {
            BarraDePantalla(
                titulo = actual?.section?.displayName ?: "Editar sección",
                detalle = when {
                    // Not-found is checked before the null state, so a missing section never shows
                    // the reading text. With a dirty section the list holds three parts, the kind
                    // label, the song and «sin guardar», joined with « · ».
                    noEncontrado -> null
                    actual == null -> "Leyendo…"
                    // La clase de sección y la canción, y si quedan cambios sin guardar.
                    else -> buildList {
                        add("${actual.section.kind.defaultLabel} · en «${actual.songTitle}»")
                        if (actual.isDirty) add("sin guardar")
                    }.joinToString(" · ")
                },
                onVolver = alSalir,
                acciones = {
                    // Deshacer y rehacer, solo cuando hay algo que deshacer o rehacer.
                    if (actual != null) {
                        // Each icon is composed only when its action can do something, so the bar
                        // shows zero, one or two icons.
                        if (actual.canUndo) {
                            TeclaDeIcono(
                                glifo = Glifo.ATRAS,
                                descripcion = "Deshacer el último cambio",
                                onClick = { viewModel.onEvent(SectionEditorEvent.Undo) },
                                color = tinta.textoPrincipal,
                            )
                        }
                        if (actual.canRedo) {
                            TeclaDeIcono(
                                glifo = Glifo.CHEVRON_DERECHA,
                                descripcion = "Rehacer el cambio deshecho",
                                onClick = { viewModel.onEvent(SectionEditorEvent.Redo) },
                                color = tinta.textoPrincipal,
                            )
                        }
                    }
                },
            )

            // The weight gives the scrolling content whatever height is left between the top bar
            // and the save bar, which keeps the save bar fixed at the bottom while the cards
            // scroll.
            Column(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth()
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = Medidas.margen),
                verticalArrangement = Arrangement.spacedBy(Medidas.entreTarjetas),
                horizontalAlignment = Alignment.Start,
            ) {
                // Priority of contents: a missing section first, then a read failure, then
                // loading, then the editor. The retry action calls viewModel.load() again.
                when {
                    noEncontrado -> Estado(
                        titulo = "Esa sección ya no está",
                        detalle = EditorMessages.notFound("La sección").text,
                        glifo = Glifo.MUSICA,
                        accion = "Volver",
                        onAccion = onVolver,
                    )

                    falloDeLectura -> Estado(
                        titulo = "No fue posible cargar la información. Inténtalo de nuevo.",
                        detalle = "La sección sigue en tu dispositivo; no se ha podido leer ahora.",
                        glifo = Glifo.MUSICA,
                        accion = "Intentarlo de nuevo",
                        onAccion = { viewModel.load() },
                    )

                    // Shown while there is no state yet and neither failure flag is set.
                    actual == null -> Cargando("Leyendo la sección")

                    else -> {
                        // El aviso pendiente, si lo hay.
                        actual.feedback?.let { aviso -> Aviso(texto = aviso.text, esError = aviso.isError) }

                        // Los acordes: tocar una posición abre la hoja de cifrado; tocar un
                        // compás, la de su fórmula.
                        TarjetaDeAcordes(
                            ui = actual,
                            onCelda = { compas, pulso -> posicion = Posicion(compas, pulso) },
                            onFormula = { formulaDe = it },
                        )

                        // The fold-out flag is kept in this screen rather than in the card, so the
                        // card stays stateless and just reports toggles.
                        TarjetaQueSeccionEs(
                            ui = actual,
                            opcionesAbiertas = queSeccionDesplegada,
                            onAlternarOpciones = { queSeccionDesplegada = !queSeccionDesplegada },
                            onEvento = viewModel::onEvent,
                        )

                        // Notas libres de la sección.
                        Tarjeta {
                            EncabezadoDeSeccion("Notas")
                            // A null note is shown as an empty field. Every keystroke goes to the
                            // view model as a SetNotes event, with up to 2000 characters over
                            // several lines.
                            CampoDeTexto(
                                valor = actual.section.notes.orEmpty(),
                                onValor = { viewModel.onEvent(SectionEditorEvent.SetNotes(it)) },
                                etiqueta = "Notas",
                                marcador = "Repeticiones raras, entradas, avisos para la banda…",
                                maxCaracteres = 2000,
                                unaLinea = false,
                            )
                        }

                        // The button only opens the confirmation dialog; the deletion itself
                        // happens in that dialog's confirm handler.
                        ZonaDePeligroDeSeccion(
                            etiqueta = actual.section.displayName,
                            alEliminar = { dialogoEliminar = true },
                        )
                    }
                }

                // Trailing space so the last card is not flush against the save bar when the list
                // is scrolled to the end.
                Aire(Medidas.aire)
            }

            // Barra de guardado.
            if (actual != null && !noEncontrado) {
                // The save bar is composed only once a state exists and the section was found, so
                // it is absent while loading and on the not-found screen.
                Filo()
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = Medidas.margen)
                        .padding(vertical = Medidas.airePequeno),
                    horizontalArrangement = Arrangement.spacedBy(Medidas.aire),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // With no changes the button is inactive, and its accessibility description
                    // says there is nothing to save instead of describing the action.
                    Boton(
                        "Guardar",
                        { viewModel.save() },
                        Modifier.weight(1f),
                        activo = actual.isDirty,
                        descripcion = if (actual.isDirty) "Guardar la sección en la canción"
                        else "No hay cambios que guardar",
                    )
                    if (actual.isDirty) {
                        Boton(
                            "Guardar y salir",
                            {
                                // The flag has to be set before save(). The isDirty effect can
                                // then see it when the save clears the dirty flag, and if the save
                                // fails, the feedback effect clears it again.
                                salirAlGuardar = true
                                viewModel.save()
                            },
                            Modifier.weight(1f),
                            JerarquiaDeBoton.SECUNDARIA,
                            descripcion = "Guardar la sección y volver a la canción",
                        )
                    } else {
                        // With nothing pending, the second slot shows a status pill instead of a
                        // button, so the row keeps its layout.
                        PastillaDeEstado("Todo guardado", TonoDeEstado.BIEN)
                    }
                }
                if (actual.isDirty) {
                    // Discarding is offered only while there are changes and always goes through
                    // the confirmation dialog.
                    BotonDeTexto(
                        "Descartar los cambios",
                        { dialogoDescartar = true },
                        color = tinta.peligroTexto,
                    )
                }
            }
        }

        // A local copy so the position can be smart-cast. The sheet opens only when a position is
        // set and the state exists.
        val compasAbierto = posicion
        if (compasAbierto != null && actual != null) {
            // Finds the chord that starts exactly at this position. When there is none, the cell
            // is empty and the sheet starts from an empty string.
            val acorde = actual.chordsInMeasure(compasAbierto.compas)
                .firstOrNull { it.mtuInMeasure == compasAbierto.posicion }
            // Positions are 0-based in the state and 1-based on screen, so measure 0, position 2
            // reads as «Compás 1, posición 3». The values passed, in order, are the title, the
            // detail, the current chord text, the section's distinct chord spellings, this
            // session's chords, the close and choose callbacks, and a remove callback.
            HojaDeCifrado(
                "Compás ${compasAbierto.compas + 1}, posición ${compasAbierto.posicion + 1}",
                "Fórmula ${actual.section.timeSignatureAt(compasAbierto.compas)} en este compás, con " +
                    "${actual.beatSlotsInMeasure(compasAbierto.compas)} posiciones.",
                acorde?.let { displayChord(it.symbol, it.bassNote) } ?: "",
                actual.section.chords.map { displayChord(it.symbol, it.bassNote) }.distinct(),
                acordesUsados,
                { posicion = null },
                { simbolo, bajo ->
                    viewModel.onEvent(
                        SectionEditorEvent.SetChordAt(
                            compasAbierto.compas,
                            compasAbierto.posicion,
                            ChordEvent(compasAbierto.compas, compasAbierto.posicion, simbolo, bajo),
                        )
                    )
                    // Newest first with duplicates removed, keeping the first occurrence. For
                    // example, ["Am", "G"] followed by choosing "G" becomes ["G", "Am"]. Only the
                    // symbol is kept, not the bass note.
                    acordesUsados = (listOf(simbolo) + acordesUsados).distinct()
                    posicion = null
                },
                if (acorde != null) {
                    {
                        viewModel.onEvent(
                            SectionEditorEvent.RemoveChord(compasAbierto.compas, compasAbierto.posicion)
                        )
                        posicion = null
                    }
                } else {
                    null
                },
            )
        }
        // The preselected time signature is the last change recorded at exactly this measure
        // index. It is null for a non-measured duration or a measure with no change, which makes
        // the sheet start on the section's own time signature.
        val formulaAbierta = formulaDe
        if (formulaAbierta != null && actual != null) {
            HojaDeFormulaDeCompas(
                formulaAbierta,
                actual.section.structure.timeSignature,
                (actual.section.duration as? Duration.Measured)?.changes
                    ?.lastOrNull { it.atMeasureIndex == formulaAbierta }?.timeSignature,
                { formulaDe = null },
                { formula ->
                    viewModel.onEvent(SectionEditorEvent.SetMeasureChange(formulaAbierta, formula))
                    // The signature is null when the first chip, «Como la sección», was chosen.
                    // Both cases close the sheet after the event is sent.
                    formulaDe = null
                },
            )
        }
        // Descartar: la sección vuelve a como estaba al abrirla.
        if (dialogoDescartar) {
            // Revert is sent as an event and the dialog closes; the text warns that undo can no
            // longer bring the changes back.
            Confirmacion(
                titulo = "¿Descartar los cambios?",
                detalle = "La sección vuelve a como estaba al abrirla. Se pierden TODOS los cambios sin guardar, " +
                    "y deshacer deja de poder recuperarlos.",
                confirmar = "Descartar",
                onConfirmar = {
                    viewModel.onEvent(SectionEditorEvent.Revert)
                    dialogoDescartar = false
                },
                onCancelar = { dialogoDescartar = false },
            )
        }
        // Eliminar la sección pide confirmación.
        val seccionAEliminar = actual
        // deleteSection receives onVolver as its callback, so leaving the screen after a deletion
        // is handed to the view model instead of happening here.
        if (dialogoEliminar && seccionAEliminar != null) {
            Confirmacion(
                titulo = "¿Eliminar «${seccionAEliminar.section.displayName}»?",
                detalle = "Se quita de la canción junto con sus acordes y sus guías. Si algún popurrí la usa, " +
                    "quedará marcado hasta que lo arregles.",
                confirmar = "Eliminar",
                onConfirmar = {
                    dialogoEliminar = false
                    viewModel.deleteSection(onVolver)
                },
                onCancelar = { dialogoEliminar = false },
                peligrosa = true,
            )
        }
        // Salir con cambios sin guardar: salir igualmente o guardar y salir.
        if (dialogoSalir) {
            // The third choice repeats the «Guardar y salir» button: it closes the dialog, arms
            // the exit flag, then saves.
            Confirmacion(
                titulo = "¿Salir sin guardar?",
                detalle = "Hay cambios sin guardar en esta sección. Si sales ahora se pierden.",
                confirmar = "Salir sin guardar",
                onConfirmar = {
                    dialogoSalir = false
                    onVolver()
                },
                onCancelar = { dialogoSalir = false },
                tercera = "Guardar y salir",
                onTercera = {
                    dialogoSalir = false
                    salirAlGuardar = true
                    viewModel.save()
                },
            )
        }
    }
}

private fun leerAccionTrasGuardar(state: MutableState<Boolean>): Boolean = state.value
private fun fijarAccionTrasGuardar(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun leerOpcionesAbiertas(state: MutableState<Boolean>): Boolean = state.value
private fun fijarOpcionesAbiertas(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun leerMenuSeccion(state: MutableState<Boolean>): Boolean = state.value
private fun fijarMenuSeccion(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun leerConfirmarBorrado(state: MutableState<Boolean>): Boolean = state.value
private fun fijarConfirmarBorrado(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun leerPosicion(state: MutableState<Posicion?>): Posicion? = state.value
private fun fijarPosicion(state: MutableState<Posicion?>, value: Posicion?) {
    state.value = value
}

private fun leerCompasPendiente(state: MutableState<Int?>): Int? = state.value
private fun fijarCompasPendiente(state: MutableState<Int?>, value: Int?) {
    state.value = value
}

private fun leerEditorAbierto(state: MutableState<Boolean>): Boolean = state.value
private fun fijarEditorAbierto(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun leerAcordes(state: MutableState<List<String>>): List<String> = state.value
private fun fijarAcordes(state: MutableState<List<String>>, value: List<String>) {
    state.value = value
}

private fun editorState(state: State<SectionEditorState?>): SectionEditorState? = state.value

// Volver atrás con cambios pendientes pide qué hacer en lugar de salir.
private fun alVolverAtras(
    onBack: () -> Unit,
    state: State<SectionEditorState?>,
    mostrarOpciones: MutableState<Boolean>,
) {
    val ui = editorState(state)
    if (ui != null && ui.isDirty) fijarOpcionesAbiertas(mostrarOpciones, true)
    else onBack()
}

// Close whatever is open, one at a time, before leaving the screen.
private fun alCerrar(
    onBack: () -> Unit,
    mostrarOpciones: MutableState<Boolean>,
    mostrarMenuSeccion: MutableState<Boolean>,
    mostrarConfirmarBorrado: MutableState<Boolean>,
    posicionActiva: MutableState<Posicion?>,
    compasPendiente: MutableState<Int?>,
) {
    when {
        leerOpcionesAbiertas(mostrarOpciones) -> fijarOpcionesAbiertas(mostrarOpciones, false)
        leerMenuSeccion(mostrarMenuSeccion) -> {
            fijarMenuSeccion(mostrarMenuSeccion, false)
        }
        leerConfirmarBorrado(mostrarConfirmarBorrado) ->
            fijarConfirmarBorrado(mostrarConfirmarBorrado, false)
        leerPosicion(posicionActiva) != null -> fijarPosicion(posicionActiva, null)
        leerCompasPendiente(compasPendiente) != null -> fijarCompasPendiente(compasPendiente, null)
        else -> onBack()
    }
}

private fun guardarYCambiar(
    model: SectionEditorViewModel,
    accionTrasGuardar: MutableState<Boolean>,
) {
    fijarAccionTrasGuardar(accionTrasGuardar, true)
    model.save()
}

private fun alElegirAcorde(
    model: SectionEditorViewModel,
    posicion: Posicion,
    acordes: MutableState<List<String>>,
    posicionActiva: MutableState<Posicion?>,
    simbolo: String,
    tonalidad: String?,
) {
    model.onEvent(
        SectionEditorEvent.SetChordAt(
            posicion.compas,
            posicion.posicion,
            ChordEvent(posicion.compas, posicion.posicion, simbolo, tonalidad),
        )
    )
    fijarAcordes(acordes, (listOf(simbolo) + leerAcordes(acordes)).distinct().take(8))
    fijarPosicion(posicionActiva, null)
}

private fun alQuitarAcorde(
    model: SectionEditorViewModel,
    posicion: Posicion,
    posicionActiva: MutableState<Posicion?>,
) {
    model.onEvent(SectionEditorEvent.RemoveChord(posicion.compas, posicion.posicion))
    fijarPosicion(posicionActiva, null)
}

private fun alCambiarCompas(
    model: SectionEditorViewModel,
    compas: Int,
    compasPendiente: MutableState<Int?>,
    signatura: TimeSignature,
) {
    model.onEvent(SectionEditorEvent.SetMeasureChange(compas, signatura))
    fijarCompasPendiente(compasPendiente, null)
}

private fun alBorrarSeccion(
    model: SectionEditorViewModel,
    onBack: () -> Unit,
    mostrarConfirmarBorrado: MutableState<Boolean>,
) {
    fijarConfirmarBorrado(mostrarConfirmarBorrado, false)
    model.deleteSection(onBack)
}

// Descartar: cierra las opciones de salida y sale sin guardar.
private fun alDescartarYSalir(
    onBack: () -> Unit,
    mostrarOpciones: MutableState<Boolean>,
) {
    fijarOpcionesAbiertas(mostrarOpciones, false)
    onBack()
}

private fun alGuardarYSalir(
    model: SectionEditorViewModel,
    mostrarOpciones: MutableState<Boolean>,
    accionTrasGuardar: MutableState<Boolean>,
) {
    fijarOpcionesAbiertas(mostrarOpciones, false)
    fijarAccionTrasGuardar(accionTrasGuardar, true)
    model.save()
}

/**
 * Card for the section's name, its custom type label and its kind. Every event is sent through
 * onEvento. The lambdas are remembered with onEvento as key; a bound reference such as
 * viewModel::onEvent compares equal for the same receiver and function, so the key stays the same
 * across recompositions.
 */
@Composable
private fun TarjetaQueSeccionEs(
    ui: SectionEditorState,
    opcionesAbiertas: Boolean,
    onAlternarOpciones: () -> Unit,
    onEvento: (SectionEditorEvent) -> Unit,
) {
    val tinta = LocalTinta.current
    Tarjeta {
        EncabezadoDeSeccion("Qué sección es")
        // An empty name is accepted only for the CUSTOM kind; for any other kind the field shows
        // the "needs a name" message. The trailing content is a 6 by 28 dp pill filled with the
        // colour of the section's kind.
        CampoDeTexto(
            ui.section.name,
            remember(onEvento) { { n: String -> onEvento(SectionEditorEvent.SetName(n)) } },
            "Nombre",
            marcador = "Verso, Coro, Solo…",
            valorDe = ValorDeCampo.PROTAGONISTA,
            maxCaracteres = 40,
            permitirVacio = ui.section.kind == SectionKind.CUSTOM,
            mensajeSiVacio = "Una sección necesita un nombre.",
        ) {
            Box(
                Modifier.width(6.dp).height(28.dp)
                    .clip(RoundedCornerShape(Medidas.radioPildora))
                    .background(colorDeSeccion(ui.section.kind))
            )
        }
        // The extra label field exists only for CUSTOM sections, and its text also falls back to
        // empty when the label is null.
        if (ui.section.kind == SectionKind.CUSTOM) {
            CampoDeTexto(
                ui.section.customLabel.orEmpty(),
                remember(onEvento) { { l: String -> onEvento(SectionEditorEvent.SetCustomLabel(l)) } },
                "Cómo se llama este tipo de sección",
                marcador = "Estribillo, Puente cantado…",
                ayuda = "Es el nombre que se verá en la tira y en las listas.",
                maxCaracteres = 40,
            )
        }
        // The header summary is the current kind's label. The chips list every SectionKind entry
        // in declaration order, so a chip's index is the entry's ordinal position in that list.
        OpcionesPlegables(
            "Tipos de sección",
            opcionesAbiertas,
            onAlternarOpciones,
            ui.section.kind.defaultLabel,
        ) {
            val kinds = SectionKind.entries
            // The selected index comes from indexOf on the same list, and onElegir maps the chosen
            // index back through it. That keeps chips and kinds aligned as long as both use this
            // one list.
            SelectorDeChips(
                opciones = kinds.map { it.defaultLabel },
                seleccionada = kinds.indexOf(ui.section.kind),
                onElegir = remember(onEvento) {
                    { i: Int -> onEvento(SectionEditorEvent.SetKind(kinds[i])) }
                },
                descripcionDe = remember {
                    { i: Int -> "Tipo de sección: ${kinds[i].defaultLabel}" }
                },
            )
        }
    }
}

// Dibuja la rejilla de acordes de una sección: un bloque por compás, con su cabecera y sus celdas.
@Composable
fun RejillaDeAcordes(
    ui: SectionEditorState,
    onCelda: (Int, Int) -> Unit,
    onFormula: (Int) -> Unit,
) {
    // Draws the chord grid of one section: one block per measure, with a clickable header that
    // opens its time signature and rows of cells sized from the available width.
    val tinta = LocalTinta.current
    // Una sección abierta no tiene compases, así que no hay rejilla que ofrecer: se dice con una
    // frase.
    if (ui.isOpen || ui.measureCount == 0) {
        // An open section, or one with zero measures, gets a neutral inline notice and the
        // function returns early. This guarantees at least one measure below.
        AvisoEnLinea(
            texto = "Esta sección es abierta: no tiene compases, así que no hay dónde situar " +
                "los acordes. Ponle compases para poder escribirlos.",
            tono = TonoDeEstado.NEUTRO,
        )
        return
    }

    // measureCount is at least 1 here because of the early return, so the maxOf over the measure
    // range below cannot fail on an empty range.
    BoxWithConstraints(Modifier.fillMaxWidth()) {
        // La columna nace del ANCHO disponible.
        val ocupadoMaximo = (0 until ui.measureCount).maxOf { ui.beatSlotsInMeasure(it) }
        val cel = Medidas.celdaDeAcorde
        // n cells with n−1 gaps of 4 dp fit when n·cel + (n−1)·4 ≤ width, which gives n ≤ (width +
        // 4)/(cel + 4). For example, a width of 360 dp with a 48 dp cell gives 364/52 = 7. toInt
        // truncates the fraction.
        val porConSeparacion = ((maxWidth + 4.dp) / (cel + 4.dp)).toInt()
        // Keeps at least one column even when the width is narrower than a single cell.
        val columnas = porConSeparacion.coerceAtLeast(1)

        // La celda se estira para que los huecos de un compás comparen con los de su vecino, que
        // es lo que enseña una rejilla.
        val porGrupo = minOf(ocupadoMaximo.coerceAtLeast(1), columnas)
        // The row size is the largest number of positions in any measure, but no more than the
        // columns that fit. Cells then widen to fill the width. For example, 360 dp with 4 per row
        // gives (360 − 12)/4 = 87 dp, and the width never drops below the base cell size.
        val huecoDeGrupo =
            maxOf(cel, (maxWidth - 4.dp * (porGrupo - 1)) / porGrupo)

        // Un compás puede rebasarlo; se parte en filas sin perder las columnas.
        Column(verticalArrangement = Arrangement.spacedBy(Medidas.aireMini)) {
            for (compas in 0 until ui.measureCount) {
                val celdas = ui.chordsInMeasure(compas)
                val mtus = ui.beatSlotsInMeasure(compas)
                val formula = ui.section.timeSignatureAt(compas)
                // Marks a measure that carries its own time-signature change. A non-measured
                // duration has no changes, so it counts as false.
                val pun = (ui.section.duration as? Duration.Measured)
                    ?.changes?.any { it.atMeasureIndex == compas } ?: false

                // Cabecera y celdas de un compás van juntas en una columna.
                Column(Modifier.fillMaxWidth()) {
                    // La cabecera también ABRE la fórmula.
                    Row(
                        Modifier
                            .fillMaxWidth()
                            .clip(RoundedCornerShape(Medidas.radioPequeno))
                            .clickable { onFormula(compas) }
                            .clearAndSetSemantics {
                                // The header's children are replaced by a single description.
                                // Measure index 2 with a change reads as «Compás 3, » followed by
                                // the signature text and «, cambio».
                                contentDescription = "Compás ${compas + 1}, $formula" +
                                    if (pun) ", cambio" else ""
                            }
                            .padding(
                                horizontal = Medidas.aireMini,
                                vertical = 2.dp,
                            ),
                        horizontalArrangement = Arrangement.spacedBy(Medidas.airePequeno),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // Measures are 0-based in the state, so the header shows index + 1.
                        Text(
                            (compas + 1).toString(),
                            color = tinta.textoPrincipal,
                            maxLines = 1,
                            style = Tipografia.cifra,
                        )
                        // Un cambio va MARCADO AQUÍ.
                        Text(
                            if (pun) "$formula cambio" else formula.toString(),
                            color = if (pun) tinta.progreso else tinta.textoSecundario,
                            style = Tipografia.mini,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                    }

                    // Los MTU del compás se parten en grupos por ESTA ANCHURA; cada grupo es una
                    // fila de celdas.
                    Column(verticalArrangement = Arrangement.spacedBy(Medidas.aireMini)) {
                        // Ceiling division. For example, 10 positions with 4 per row give (10 +
                        // 3)/4 = 3 rows: positions 0–3, 4–7 and 8–9. A measure with zero positions
                        // gets no rows.
                        val grupos = (mtus + porGrupo - 1) / porGrupo
                        for (g in 0 until grupos) {
                            val primero = g * porGrupo
                            // Only the last row may be shorter; its cells keep the shared width,
                            // so columns line up across measures.
                            val ultimo = minOf(primero + porGrupo, mtus)
                            Row(
                                horizontalArrangement = Arrangement.spacedBy(Medidas.aireMini),
                                verticalAlignment = Alignment.Top,
                            ) {
                                for (mtu in primero until ultimo) {
                                    // A cell shows the chord whose position equals its index. Any
                                    // other position stays an empty cell that invites a chord.
                                    val acorde = celdas.firstOrNull { it.mtuInMeasure == mtu }
                                    // Position numbers are shown only when a measure has more than
                                    // one position, since a single cell needs no numbering.
                                    CeldaDeAcorde(
                                        compas = compas,
                                        posicion = mtu,
                                        event = acorde,
                                        ancho = huecoDeGrupo,
                                        numerada = mtus > 1,
                                        onTocar = { onCelda(compas, mtu) },
                                    )
                                }
                            }
                        }

                        // Lo que no ha encontrado hueco en la rejilla se DICE.
                        val descolgados = ui.chordsOutsideGrid(compas)
                        // Chords the state reports outside this measure's grid are only counted
                        // and mentioned, and the wording is singular or plural depending on the
                        // count.
                        if (descolgados.isNotEmpty()) {
                            val cuantos = if (descolgados.size == 1) {
                                "1 acorde"
                            } else {
                                "${descolgados.size} acordes"
                            }
                            // Limited to two lines, and it carries its own spoken description
                            // saying the chords are kept.
                            Text(
                                "Este compás guarda $cuantos más, en posiciones que esta rejilla " +
                                    "no enseña. " +
                                    if (descolgados.size == 1) {
                                        "No se ha borrado."
                                    } else {
                                        "No se han borrado."
                                    },
                                // Descripción para quien lee esto con un lector de pantalla.
                                modifier = Modifier.semantics {
                                    contentDescription =
                                        "Aviso: este compás guarda $cuantos en posiciones que " +
                                            "la rejilla no enseña. Se conservan."
                                },
                                color = tinta.textoSecundario,
                                style = Tipografia.mini,
                                maxLines = 2,
                            )
                        }
                    }
                }
            }
        }
    }
}

// Toque sobre la marca de un compás: avisa qué compás se tocó.
private fun tocarCompas(onTocar: (Int) -> Unit, compas: Int) = onTocar(
    compas
)

// Semántica de la marca de un compás: su fórmula y si tiene un cambio propio.
private fun SemanticsPropertyReceiver.descripcionDeCompas(
    compas: Int,
    formula: TimeSignature,
    propio: Boolean,
) {
    contentDescription = buildString {
        append("Compás ${compas + 1}, fórmula $formula")
        if (propio) append(", con cambio propio")
        append(". Tocar para cambiar la fórmula de este compás")
    }
    role = Role.Button
}

private fun tocarPosicion(onTocar: (Int, Int) -> Unit, compas: Int, posicion: Int) =
    onTocar(compas, posicion)

/**
 * Una celda: o muestra el acorde, o es un hueco a llenar. El ancho lo da el compás. Un toque
 * está disponible siempre: llena abre la acción sobre ese acorde, vacía propone poner uno.
 * Si es numerada, muestra además su posición.
 */
@Composable
internal fun CeldaDeAcorde(
    compas: Int,
    posicion: Int,
    event: ChordEvent?,
    ancho: androidx.compose.ui.unit.Dp,
    numerada: Boolean,
    onTocar: () -> Unit,
) {
    // The text is null for an empty cell, and that null drives the colours, the light edge, the
    // description and the placeholder dot below.
    val tinta = LocalTinta.current
    val texto = event?.let { displayChord(it.symbol, it.bassNote) }
    // Forma del recorte de la celda.
    val forma = RoundedCornerShape(Medidas.radioPequeno)
    // The width comes from the grid, so neighbouring cells line up. Only a minimum height is set,
    // so a two-line chord can make the cell taller. The clip comes before the background so the
    // fill takes the rounded shape.
    Box(
        modifier = Modifier
            .width(ancho)
            .heightIn(min = Medidas.celdaDeAcorde)
            .clip(forma)
            .background(
                if (event != null) tinta.acentoSuave
                else tinta.superficieAlta,
            )
            // Solo las celdas llenas llevan el filo de luz del acento.
            .then(
                if (event != null) Modifier.filoDeLuz(
                    tinta.acento.copy(alpha = 0.45f),
                    Medidas.radioPequeno,
                )
                else Modifier,
            )
            // La celda entera responde al toque, llena o vacía.
            .clickable(onClick = onTocar)
            .clearAndSetSemantics {
                // One description replaces the cell's inner texts, using 1-based numbers. For
                // example, measure 0, position 1 holding G reads as «Compás 1, posición 2: G»,
                // followed by the hint to change or remove it.
                contentDescription = if (texto == null) {
                    "Compás ${compas + 1}, posición ${posicion + 1}, vacía. " +
                        "Tocar para poner un acorde"
                } else {
                    "Compás ${compas + 1}, posición ${posicion + 1}: $texto. Tocar para " +
                        "cambiarlo o quitarlo"
                }
                role = Role.Button
            }
            .padding(horizontal = 3.dp, vertical = Medidas.airePequeno),
        contentAlignment = Alignment.Center,
    ) {
        Column(
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // An empty cell shows a dot, matching the card's note that the dot means the previous
            // chord continues.
            Text(
                text = texto ?: "·",
                style = Tipografia.cifrado,
                color = if (texto != null) tinta.acento else tinta.textoMuted,
                textAlign = TextAlign.Center,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
            // The position number is a second line under the chord, shown only when the grid asked
            // for numbering.
            if (numerada) {
                Text(
                    text = "${posicion + 1}",
                    style = Tipografia.mini,
                    color = tinta.textoSecundario,
                    maxLines = 1,
                )
            }
        }
    }
}

// Sheet that lets a single bar take another time signature; index 0 keeps the section's one.
@Composable
private fun HojaDeFormulaDeCompas(
    compas: Int,
    formulaDeSeccion: TimeSignature,
    formulaActual: TimeSignature?,
    alCerrar: () -> Unit,
    alCambiar: (TimeSignature?) -> Unit
) {
    // Index 0 is «Como la sección»; index i maps to FORMULAS[i − 1], whose first value is the chip
    // label and whose second value is the time signature.
    val opciones = listOf("Como la sección") + FORMULAS.map { it.first }
    // Keyed on the measure, so opening another measure resets the choice. A current signature
    // missing from FORMULAS gives indexOfFirst = −1, which plus 1 selects index 0.
    var indice by remember(compas) {
        mutableStateOf(
            if (formulaActual != null) FORMULAS.indexOfFirst { it.second == formulaActual } + 1 else 0
        )
    }
    // Choosing only changes the local index; nothing is sent until «Poner». Index 0 then sends
    // null, and any other index sends the matching time signature.
    HojaDelEditor(
        titulo = "Fórmula del compás ${compas + 1}",
        detalle = "La sección está en $formulaDeSeccion. Un compás suelto puede ir en otra fórmula: es lo que pasa en una canción de verdad.",
        descripcionDeAccion = if (indice == 0) "Dejar el compás con la fórmula de la sección" else "Poner el compás ${compas + 1} en ${FORMULAS[indice - 1].first}",
        accion = "Poner",
        onAccion = { alCambiar(if (indice == 0) null else FORMULAS[indice - 1].second) },
        onCancelar = alCerrar
    ) {
        SelectorDeChips(
            opciones,
            indice,
            { indice = it },
            descripcionDe = { if (it == 0) "Sin cambio: la fórmula de la sección" else "Fórmula ${opciones[it]}" }
        )
        // Explains to the user what happens to this measure's chords that fall outside the new
        // positions when the time signature changes.
        Text(
            text = "Al cambiar la fórmula se recortan los acordes de ESE compás que queden fuera de las posiciones nuevas: se llevan al último hueco en vez de perderse.",
            style = Tipografia.secundario,
            color = LocalTinta.current.textoSecundario,
            maxLines = 3
        )
    }
}

// Danger zone that removes a whole section from the song.
@Composable
private fun ZonaDePeligroDeSeccion(etiqueta: String, alEliminar: () -> Unit) {
    // Only the button's callback reaches the caller, which opens a confirmation dialog instead of
    // deleting straight away.
    Column(verticalArrangement = Arrangement.spacedBy(Medidas.airePequeno)) {
        EncabezadoDeSeccion(texto = "Zona de peligro")
        Text(
            text = "Eliminar la sección la quita de la canción junto con sus acordes y sus guías.",
            style = Tipografia.secundario,
            color = LocalTinta.current.textoSecundario,
            maxLines = 3
        )
        Boton(
            texto = "Eliminar la sección",
            onClick = alEliminar,
            jerarquia = JerarquiaDeBoton.PELIGROSA,
            descripcion = "Quitar $etiqueta de la canción",
            glifo = Glifo.BORRAR,
        )
    }
}

// Encabezado que despliega u oculta un bloque de opciones; el resumen se añade al título si no está vacío.
@Composable
private fun OpcionesPlegables(
    etiqueta: String,
    abierto: Boolean,
    onAlternar: () -> Unit,
    resumen: String,
    cuerpo: @Composable () -> Unit,
) {
    // A blank summary adds nothing. Otherwise the title becomes the label, « · », then the
    // summary.
    val sufijo = if (resumen.isBlank()) "" else " · $resumen"
    EncabezadoDeSeccion(
        texto = etiqueta + sufijo,
        onAccion = onAlternar,
        accion = if (abierto) "Ocultar" else "Más opciones",
        glifoDeAccion = if (abierto) Glifo.CHEVRON_ABAJO else Glifo.CHEVRON_DERECHA,
        descripcionDeAccion = if (abierto) "Ocultar $etiqueta" else "Más opciones: desplegar $etiqueta",
    )
    // The body is composed only while open, so the folded options are not in the tree at all.
    if (abierto) cuerpo()
}

@Composable
fun TarjetaDeAcordes(ui: SectionEditorState, onCelda: (Int, Int) -> Unit, onFormula: (Int) -> Unit) {
    // Header for the chord grid: it counts the section's chords and reports the most positions
    // found in any measure.
    val n = ui.section.chords.size
    // 0 chords shows the plain title, 1 shows «1 acorde», and 5 shows «5 acordes».
    val etiqueta = when (n) { 0 -> "Acordes"; 1 -> "1 acorde"; else -> "$n acordes" }
    // maxOfOrNull is used here because an open section can have zero measures, and the count then
    // falls back to 0; the grid itself returns early in that case.
    val slots = (0 until ui.measureCount).maxOfOrNull { ui.beatSlotsInMeasure(it) } ?: 0
    val resumen = "$etiqueta · $slots posiciones por compás"
    Tarjeta {
        EncabezadoDeSeccion(texto = etiqueta, descripcion = resumen)
        Text(
            "Toca una casilla para escribir el cifrado que empieza en esa posición. El punto significa que sigue el acorde anterior.",
            color = LocalTinta.current.textoSecundario,
            maxLines = 3,
            style = Tipografia.secundario,
        )
        RejillaDeAcordes(ui, onCelda, onFormula)
    }
}
