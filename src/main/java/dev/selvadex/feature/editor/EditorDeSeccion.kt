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
        // Nothing is loaded yet, so there is no dirty flag to act on. The effect runs again when
        // `isDirty` changes.
        val actual = estado ?: return@LaunchedEffect
        // Keyed on `isDirty` alone, so setting `salirAlGuardar` does not run this again. Only a
        // save that flips the section from dirty to clean triggers the exit.
        if (salirAlGuardar && !actual.isDirty) {
            salirAlGuardar = false
            onVolver()
        }
    }
    // Si el guardado falla, ya no se sale: el error queda en la pantalla.
    LaunchedEffect(estado?.feedback) {
        // Clearing the flag on an error means a later successful plain «Guardar» does not leave
        // the screen by surprise.
        val aviso = estado?.feedback
        if (aviso != null && aviso.isError) salirAlGuardar = false
    }

    // Con cambios sin guardar, salir pide confirmación.
    val alSalir: () -> Unit = {
        if (estado?.isDirty == true) {
            dialogoSalir = true
        } else {
            onVolver()
        }
    }
    // El gesto de «atrás» cierra primero lo que esté abierto y, si no hay nada, intenta salir.
    val alVolver: () -> Unit = {
        when {
            // The order sets priority: dialogs first, then the chord sheet, then the
            // time-signature sheet. Each back press closes only one of them.
            dialogoSalir -> { dialogoSalir = false }
            dialogoDescartar -> { dialogoDescartar = false }
            dialogoEliminar -> { dialogoEliminar = false }
            posicion != null -> { posicion = null }
            formulaDe != null -> { formulaDe = null }
            else -> { alSalir() }
        }
    }
    // Always enabled, so the system back gesture never leaves directly. It goes through `alVolver`
    // and the unsaved-changes check.
    BackHandler(onBack = alVolver)

    // A local copy of the delegated state lets the null checks below smart-cast.
    val actual = estado
    Box(Modifier.fillMaxSize()) {
        Column(Modifier.fillMaxSize()) {
            BarraDePantalla(
                titulo = actual?.section?.displayName ?: "Editar sección",
                subtitulo = when {
                    noEncontrado -> null
                    actual == null -> "Leyendo…"
                    // La clase de sección y la canción, y si quedan cambios sin guardar.
                    else -> buildList {
                        // For example, a dirty section gives "<kind label> · en «<song title>» ·
                        // sin guardar".
                        add("${actual.section.kind.defaultLabel} · en «${actual.songTitle}»")
                        if (actual.isDirty) add("sin guardar")
                    }.joinToString(" · ")
                },
                alVolver = alSalir,
                acciones = {
                    // Deshacer y rehacer, solo cuando hay algo que deshacer o rehacer.
                    if (actual != null) {
                        if (actual.canUndo) {
                            TeclaDeIcono(
                                glifo = Glifo.ATRAS,
                                descripcion = "Deshacer el último cambio",
                                alHacerClic = { viewModel.onEvent(SectionEditorEvent.Undo) },
                                color = tinta.textoPrincipal,
                                enBarra = true,
                            )
                        }
                        if (actual.canRedo) {
                            TeclaDeIcono(
                                glifo = Glifo.CHEVRON_DERECHA,
                                descripcion = "Rehacer el cambio deshecho",
                                alHacerClic = { viewModel.onEvent(SectionEditorEvent.Redo) },
                                color = tinta.textoPrincipal,
                                enBarra = true,
                            )
                        }
                    }
                },
            )

            Column(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth()
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = Medidas.margen),
                verticalArrangement = Arrangement.spacedBy(Medidas.entreTarjetas),
                horizontalAlignment = Alignment.Start,
            ) {
                // Not-found wins over a read failure, and both win over loading. A missing section
                // never shows a retry or a spinner.
                when {
                    noEncontrado -> Estado(
                        titulo = "Esa sección ya no está",
                        descripcion = EditorMessages.notFound("La sección").text,
                        glifo = Glifo.MUSICA,
                        textoDelBoton = "Volver",
                        alHacerClic = onVolver,
                    )

                    // Retry calls `load()` again. The save bar below still depends only on
                    // `actual` and `noEncontrado`.
                    falloDeLectura -> Estado(
                        titulo = "No fue posible cargar la información. Inténtalo de nuevo.",
                        descripcion = "La sección sigue en tu dispositivo; no se ha podido leer ahora.",
                        glifo = Glifo.MUSICA,
                        textoDelBoton = "Intentarlo de nuevo",
                        alHacerClic = { viewModel.load() },
                    )

                    actual == null -> Cargando("Leyendo la sección")

                    else -> {
                        // El aviso pendiente, si lo hay.
                        actual.feedback?.let { aviso -> Aviso(mensaje = aviso.text, error = aviso.isError) }

                        // Los acordes: tocar una posición abre la hoja de cifrado; tocar un
                        // compás, la de su fórmula.
                        TarjetaDeAcordes(
                            estado = actual,
                            onAgregar = { compas, pulso -> posicion = Posicion(compas, pulso) },
                            onCambiar = { formulaDe = it },
                        )

                        TarjetaQueSeccionEs(
                            estado = actual,
                            expandida = queSeccionDesplegada,
                            onAlternar = { queSeccionDesplegada = !queSeccionDesplegada },
                            onEvento = viewModel::onEvent,
                        )

                        // Notas libres de la sección.
                        Tarjeta {
                            EncabezadoDeSeccion("Notas")
                            // Notes are capped at 2000 characters and allow several lines. A null
                            // note shows as an empty field.
                            CampoDeTexto(
                                valor = actual.section.notes.orEmpty(),
                                alCambiar = { viewModel.onEvent(SectionEditorEvent.SetNotes(it)) },
                                titulo = "Notas",
                                descripcion = "Repeticiones raras, entradas, avisos para la banda…",
                                maximo = 2000,
                                unaLinea = false,
                            )
                        }

                        ZonaDePeligroDeSeccion(
                            nombre = actual.section.displayName,
                            alEliminar = { dialogoEliminar = true },
                        )
                    }
                }

                Aire(Medidas.aire)
            }

            // Barra de guardado.
            if (actual != null && !noEncontrado) {
                Filo()
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = Medidas.margen)
                        .padding(vertical = Medidas.airePequeno),
                    horizontalArrangement = Arrangement.spacedBy(Medidas.aire),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Always shown, but disabled with a different description when there are no
                    // changes.
                    Boton(
                        "Guardar",
                        { viewModel.save() },
                        Modifier.weight(1f),
                        habilitado = actual.isDirty,
                        descripcion = if (actual.isDirty) "Guardar la sección en la canción"
                        else "No hay cambios que guardar",
                    )
                    if (actual.isDirty) {
                        Boton(
                            "Guardar y salir",
                            {
                                // The flag is set before `save()`, so it is already true when the
                                // save clears `isDirty` and the effect above runs.
                                salirAlGuardar = true
                                viewModel.save()
                            },
                            Modifier.weight(1f),
                            JerarquiaDeBoton.SECUNDARIA,
                            descripcion = "Guardar la sección y volver a la canción",
                        )
                    } else {
                        PastillaDeEstado("Todo guardado", TonoDeEstado.BIEN)
                    }
                }
                // Discarding only makes sense with unsaved changes. The dialog itself does the
                // revert.
                if (actual.isDirty) {
                    BotonDeTexto(
                        "Descartar los cambios",
                        { dialogoDescartar = true },
                        color = tinta.peligroTexto,
                    )
                }
            }
        }

        // A local copy so the smart cast holds inside the callbacks below.
        val compasAbierto = posicion
        if (compasAbierto != null && actual != null) {
            // The existing chord is the one whose `mtuInMeasure` equals the chosen position. With
            // none, the sheet starts empty.
            val acorde = actual.chordsInMeasure(compasAbierto.compas)
                .firstOrNull { it.mtuInMeasure == compasAbierto.posicion }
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
                        SectionEditorEvent.SetChord(compasAbierto.compas, compasAbierto.posicion, simbolo, bajo)
                    )
                    // Newest first, and `distinct` keeps the first occurrence. Using "G" with
                    // ["C", "G"] gives ["G", "C"]. Only the symbol is kept, not the bass note.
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
        val formulaAbierta = formulaDe
        if (formulaAbierta != null && actual != null) {
            // The override is the last change recorded at exactly this measure index, and only for
            // a measured duration. Otherwise it is null, and the section's base time signature is
            // passed alongside.
            HojaDeFormulaDeCompas(
                formulaAbierta,
                actual.section.structure.timeSignature,
                (actual.section.duration as? Duration.Measured)?.changes
                    ?.lastOrNull { it.atMeasureIndex == formulaAbierta }?.timeSignature,
                { formulaDe = null },
                { formula ->
                    viewModel.onEvent(SectionEditorEvent.SetMeasureTimeSignature(formulaAbierta, formula))
                    formulaDe = null
                },
            )
        }
        // Descartar: la sección vuelve a como estaba al abrirla.
        if (dialogoDescartar) {
            // Revert goes through the view model as an event. The dialog closes only after it is
            // sent.
            Confirmacion(
                titulo = "¿Descartar los cambios?",
                texto = "La sección vuelve a como estaba al abrirla. Se pierden TODOS los cambios sin guardar, " +
                    "y deshacer deja de poder recuperarlos.",
                textoPrincipal = "Descartar",
                alConfirmar = {
                    viewModel.onEvent(SectionEditorEvent.Revert)
                    dialogoDescartar = false
                },
                alDescartar = { dialogoDescartar = false },
            )
        }
        // Eliminar la sección pide confirmación.
        val seccionAEliminar = actual
        // Needs the loaded state to name the section in the title.
        if (dialogoEliminar && seccionAEliminar != null) {
            Confirmacion(
                titulo = "¿Eliminar «${seccionAEliminar.section.displayName}»?",
                texto = "Se quita de la canción junto con sus acordes y sus guías. Si algún popurrí la usa, " +
                    "quedará marcado hasta que lo arregles.",
                textoPrincipal = "Eliminar",
                alConfirmar = {
                    dialogoEliminar = false
                    viewModel.deleteSection()
                    onVolver()
                },
                alDescartar = { dialogoEliminar = false },
                peligrosa = true,
            )
        }
        // Salir con cambios sin guardar: salir igualmente o guardar y salir.
        if (dialogoSalir) {
            // «Salir sin guardar» leaves immediately. «Guardar y salir» only sets the flag and
            // saves, and the exit happens through the `isDirty` effect. A failed save stays on
            // screen.
            Confirmacion(
                titulo = "¿Salir sin guardar?",
                texto = "Hay cambios sin guardar en esta sección. Si sales ahora se pierden.",
                textoPrincipal = "Salir sin guardar",
                alConfirmar = {
                    dialogoSalir = false
                    onVolver()
                },
                alDescartar = { dialogoSalir = false },
                textoSecundario = "Guardar y salir",
                alSecundario = {
                    dialogoSalir = false
                    salirAlGuardar = true
                    viewModel.save()
                },
            )
        }
    }
}
