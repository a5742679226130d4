/*
 * Renders the editor screen for one song from a SongEditorViewModel, collecting its state,
 * notFound and falloDeLectura flows with lifecycle awareness. Local state records which bottom
 * sheet is open (HojaDeCancion) and whether the exit or delete confirmation is showing. Field
 * edits, undo/redo and section changes go up as SongEditorEvent values through model.onEvent,
 * while saving, adding sections, deleting and reloading call dedicated model methods.
 * ContenidoDeLaCancion draws the fields and section cards, and the sheets and dialogs are drawn
 * last in the outer Box so they sit over the content.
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
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.lifecycle.compose.LifecycleResumeEffect
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import dev.selvadex.application.presentation.EditorMessages
import dev.selvadex.application.presentation.SongEditorEvent
import dev.selvadex.application.presentation.SongEditorState
import dev.selvadex.application.presentation.avisoDeBorradoDeCancion
import dev.selvadex.domain.identity.SectionId
import dev.selvadex.domain.music.Duration
import dev.selvadex.domain.music.MeasureStructure
import dev.selvadex.domain.music.Section
import dev.selvadex.domain.music.SectionKind
import dev.selvadex.domain.music.TimeSignature
import dev.selvadex.ui.Aire
import dev.selvadex.ui.Aviso
import dev.selvadex.ui.AvisoEnLinea
import dev.selvadex.ui.BarraDePantalla
import dev.selvadex.ui.Boton
import dev.selvadex.ui.CampoDeSeleccion
import dev.selvadex.ui.Cargando
import dev.selvadex.ui.Confirmacion
import dev.selvadex.ui.EncabezadoDeSeccion
import dev.selvadex.ui.Estado
import dev.selvadex.ui.Filo
import dev.selvadex.ui.Glifo
import dev.selvadex.ui.HojaDeOpciones
import dev.selvadex.ui.JerarquiaDeBoton
import dev.selvadex.ui.LocalTinta
import dev.selvadex.ui.Medidas
import dev.selvadex.ui.OpcionDeHoja
import dev.selvadex.ui.PastillaDeEstado
import dev.selvadex.ui.Tarjeta
import dev.selvadex.ui.TeclaDeIcono
import dev.selvadex.ui.Tipografia
import dev.selvadex.ui.TiraDeSecciones
import dev.selvadex.ui.TonoDeEstado
import dev.selvadex.ui.ValorDeCampo

/** Las hojas del editor de canción; las de una sección llevan su id. */
private sealed interface HojaDeCancion {
    data object Tonalidad : HojaDeCancion
    data object NuevaSeccion : HojaDeCancion
    /**
     * Only the id is stored, so the caller looks the section up again on every recomposition and
     * shows nothing if it is no longer in the song.
     */
    data class OpcionesDeSeccion(val sectionId: SectionId) : HojaDeCancion
}

/**
 * Editor de UNA canción: título, tempo, tonalidad y notas; sus secciones (añadir, duplicar,
 * mover, quitar y abrir cada una en su editor); deshacer, rehacer y descartar; guardar y
 * eliminar la canción. [onOpenSection] recibe el id de la canción y el de la sección.
 */
@Composable
fun EditorDeCancionScreen(
    model: SongEditorViewModel,
    onGoBack: () -> Unit,
    onOpenSection: (songId: String, sectionId: String) -> Unit,
) {
    val tinta = LocalTinta.current
    val estado by model.state.collectAsStateWithLifecycle()
    val noEncontrada by model.notFound.collectAsStateWithLifecycle()
    val falloDeLectura by model.falloDeLectura.collectAsStateWithLifecycle()
    // Plain remember, not rememberSaveable, so an open sheet or dialog is not restored after the
    // activity is recreated.
    var hoja by remember { mutableStateOf<HojaDeCancion?>(null) }
    var confirmarSalida by remember { mutableStateOf(false) }
    var confirmarBorrado by remember { mutableStateOf(false) }

    // Al volver del editor de una sección, la canción se relee: lo guardado allí aparece aquí.
    // Al abrir no hace falta: el modelo acaba de leerla.
    var vuelta by rememberSaveable { mutableStateOf(false) }
    // The effect runs on every resume. The first resume only sets vuelta, and every later one
    // reloads from disk, whether the user comes back from a section editor or from the background.
    // Because vuelta is saveable, the first resume after recreation already reloads.
    LifecycleResumeEffect(model) {
        if (vuelta) model.refreshFromDisk()
        vuelta = true
        // The resume effect API requires this block, and there is nothing to release on pause.
        onPauseOrDispose { }
    }

    // Copied into a plain val because the delegated estado cannot be smart-cast; after a null
    // check, actual can be read as non-null in every lambda below.
    val actual = estado
    // Atrás cierra primero la hoja o el diálogo abierto; con cambios sin guardar pregunta.
    val alVolver: () -> Unit = {
        when {
            // The order matters: with a sheet open and unsaved changes, the first back press only
            // closes the sheet and the second one asks about leaving.
            hoja != null -> hoja = null
            confirmarBorrado -> confirmarBorrado = false
            confirmarSalida -> confirmarSalida = false
            actual?.isDirty == true -> confirmarSalida = true
            else -> onGoBack()
        }
    }
    // The system back gesture and the top bar's back arrow share alVolver, so both follow the same
    // steps.
    BackHandler(onBack = alVolver)

    // Una sección recién añadida se guarda antes de abrir su editor, que la lee del disco.
    val abrirSeccion: (SectionId) -> Unit = { sectionId ->
        model.ensureSectionPersisted(sectionId) {
            // Runs only after the model reports the section persisted. If the state has no songId
            // at that moment, nothing is opened.
            actual?.songId?.let { onOpenSection(it.value, sectionId.value) }
        }
    }

    Box(Modifier.fillMaxSize()) {
        Column(Modifier.fillMaxSize()) {
            BarraDePantalla(
                titulo = actual?.titleInput?.takeIf { it.isNotBlank() } ?: "Canción",
                detalle = when {
                    // Not-found takes precedence over loading, so a deleted song never shows
                    // "Leyendo…".
                    noEncontrada -> "Ya no está"
                    actual == null -> "Leyendo…"
                    actual.isDirty -> "Con cambios sin guardar"
                    else -> "Guardada"
                },
                onVolver = alVolver,
                acciones = {
                    if (actual != null) {
                        TeclaDeIcono(
                            glifo = Glifo.ANTERIOR,
                            descripcion = "Deshacer el último cambio",
                            onClick = { model.onEvent(SongEditorEvent.Undo) },
                            color = tinta.textoPrincipal,
                            activa = actual.canUndo,
                        )
                        TeclaDeIcono(
                            glifo = Glifo.SIGUIENTE,
                            descripcion = "Rehacer el cambio deshecho",
                            onClick = { model.onEvent(SongEditorEvent.Redo) },
                            color = tinta.textoPrincipal,
                            activa = actual.canRedo,
                        )
                    }
                },
            )
            // weight(1f) gives the scrolling column all the height left over, which keeps the save
            // bar below it pinned to the bottom.
            Column(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth()
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = Medidas.margen),
                verticalArrangement = Arrangement.spacedBy(Medidas.entreTarjetas),
            ) {
                // Checked in order: a missing song wins over a read failure, which wins over
                // loading. A read failure therefore hides the content even when an earlier state
                // is still held.
                when {
                    noEncontrada -> Estado(
                        titulo = "Esa canción ya no está",
                        detalle = EditorMessages.notFound("La canción").text,
                        glifo = Glifo.CANCION,
                        accion = "Volver",
                        onAccion = onGoBack,
                    )
                    falloDeLectura -> Estado(
                        titulo = EditorMessages.TEXTO_DE_LECTURA_FALLIDA,
                        detalle = "La canción sigue en tu dispositivo; no se ha podido leer ahora.",
                        glifo = Glifo.CANCION,
                        accion = EditorMessages.ACCION_REINTENTAR_LECTURA,
                        onAccion = { model.load() },
                    )
                    actual == null -> Cargando("Leyendo la canción")
                    else -> ContenidoDeLaCancion(
                        estado = actual,
                        onEvento = model::onEvent,
                        onHoja = { hoja = it },
                        onAbrirSeccion = abrirSeccion,
                        onEliminar = { confirmarBorrado = true },
                    )
                }
                Aire(Medidas.aire)
            }
            // Barra de guardado.
            if (actual != null && !noEncontrada) {
                // The save bar exists only once a state is loaded and the song still exists.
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
                        texto = if (actual.isDirty) "Cambios sin guardar" else "Todo guardado",
                        estado = if (actual.isDirty) TonoDeEstado.BORRADOR else TonoDeEstado.BIEN,
                    )
                    // Enabled only if there are changes, the title is one the state deems savable,
                    // and isSaving is false.
                    Boton(
                        texto = "Guardar",
                        onClick = { model.save() },
                        modifier = Modifier.weight(1f),
                        activo = actual.isDirty && actual.hasSavableTitle && !actual.isSaving,
                        descripcion = "Guardar los cambios de la canción",
                    )
                }
            }
        }

        // hoja is copied into abierta so the data class case can be smart-cast and its sectionId
        // read.
        when (val abierta = hoja) {
            // Needs a loaded state for the current key. Picking a key sends SetKey and closes the
            // sheet, while cancelling only closes it.
            HojaDeCancion.Tonalidad -> if (actual != null) {
                HojaDeTonalidad(
                    titulo = "Tonalidad de la canción",
                    detalle = null,
                    actual = actual.song.baseKey,
                    onCancelar = { hoja = null },
                    onElegir = { tono ->
                        model.onEvent(SongEditorEvent.SetKey(tono))
                        hoja = null
                    },
                )
            }
            // The subdivision count is derived from the chosen time signature by MeasureStructure
            // before the section is added.
            HojaDeCancion.NuevaSeccion -> HojaNuevaSeccion(
                onCancelar = { hoja = null },
                onAnadir = { kind, compases, formula ->
                    model.addSection(kind, compases, formula, MeasureStructure.subdivisionesDeLaFigura(formula))
                    hoja = null
                },
            )
            is HojaDeCancion.OpcionesDeSeccion -> {
                val secciones = actual?.song?.sections.orEmpty()
                // indexOfFirst gives -1 when the section has gone, for example after an undo, and
                // then no sheet is drawn even though hoja stays set.
                val indice = secciones.indexOfFirst { it.id == abierta.sectionId }
                if (indice >= 0) {
                    // numero is 1-based, so the first section (index 0) is shown as 1 of total.
                    // Opening the section closes the sheet first, and any event closes it once
                    // sent.
                    HojaOpcionesDeSeccion(
                        seccion = secciones[indice],
                        numero = indice + 1,
                        total = secciones.size,
                        onAbrir = {
                            hoja = null
                            abrirSeccion(abierta.sectionId)
                        },
                        onEvento = { evento ->
                            model.onEvent(evento)
                            hoja = null
                        },
                        onCerrar = { hoja = null },
                    )
                }
            }
            // With no sheet open there is nothing to draw over the content.
            null -> Unit
        }

        // Three outcomes: leave and lose the changes, stay, or revert to the saved song and stay.
        if (confirmarSalida) {
            Confirmacion(
                titulo = "Tienes cambios sin guardar",
                detalle = "Si sales ahora se pierde lo que has cambiado. También puedes descartar los cambios y seguir aquí.",
                confirmar = "Salir sin guardar",
                onConfirmar = {
                    confirmarSalida = false
                    onGoBack()
                },
                onCancelar = { confirmarSalida = false },
                tercera = "Descartar los cambios",
                onTercera = {
                    model.onEvent(SongEditorEvent.Revert)
                    confirmarSalida = false
                },
            )
        }
        // The warning text, confirm label and whether deletion is allowed all come from
        // avisoDeBorradoDeCancion, built from the title, deletionImpact and referenceLabels.
        if (confirmarBorrado && actual != null) {
            // Lo que se dice depende de dónde se usa la canción, como en la biblioteca.
            val aviso = avisoDeBorradoDeCancion(
                actual.song.title,
                actual.deletionImpact,
                etiquetasDeReferencia = actual.referenceLabels,
            )
            // Confirming always closes the dialog. deleteSong is called only when the warning
            // allows deletion; it receives onGoBack and the flag for removing the song from
            // medleys.
            Confirmacion(
                titulo = aviso.titulo,
                detalle = aviso.detalle,
                confirmar = aviso.etiquetaDeConfirmacion,
                onConfirmar = {
                    confirmarBorrado = false
                    if (aviso.permiteBorrar) model.deleteSong(onGoBack, aviso.quitaDePopurris)
                },
                onCancelar = { confirmarBorrado = false },
                peligrosa = aviso.esPeligroso,
            )
        }
    }
}

/** Los datos de la canción, sus secciones, deshacer y descartar, y la zona de peligro. */
@Composable
private fun ContenidoDeLaCancion(
    estado: SongEditorState,
    onEvento: (SongEditorEvent) -> Unit,
    onHoja: (HojaDeCancion) -> Unit,
    onAbrirSeccion: (SectionId) -> Unit,
    onEliminar: () -> Unit,
) {
    val tinta = LocalTinta.current
    val cancion = estado.song
    // Model feedback, error or not, is shown above the first card whenever the state carries one.
    estado.feedback?.let { Aviso(texto = it.text, esError = it.isError) }

    Tarjeta {
        EncabezadoDeSeccion("Datos")
        // Every keystroke sends SetTitle. The text comes from titleInput rather than song.title,
        // so an empty title can stay on screen while the empty-title message shows.
        CampoDeTexto(
            valor = estado.titleInput,
            onValor = { onEvento(SongEditorEvent.SetTitle(it)) },
            etiqueta = "Título",
            maxCaracteres = 80,
            permitirVacio = false,
            mensajeSiVacio = "La canción necesita un título para guardarse.",
            valorDe = ValorDeCampo.PROTAGONISTA,
        )
        // A null value means no tempo, and the helper text says the song then stays a draft.
        // Accepted values run from 20 to 400.
        CampoDeNumero(
            valor = cancion.baseTempo?.bpm,
            onValor = { onEvento(SongEditorEvent.SetTempo(it)) },
            etiqueta = "Tempo en BPM",
            minimo = 20,
            maximo = 400,
            ayuda = "Sin tempo, la canción queda como borrador.",
        )
        // The field only opens the key sheet; the key itself is changed by the SetKey event that
        // the sheet sends.
        CampoDeSeleccion(
            valor = cancion.baseKey?.toString() ?: "Sin tonalidad",
            etiqueta = "Tonalidad",
            onAbrir = { onHoja(HojaDeCancion.Tonalidad) },
            vacio = cancion.baseKey == null,
            valorDe = if (cancion.baseKey == null) ValorDeCampo.CORRIENTE else ValorDeCampo.CIFRA,
        )
        CampoDeTexto(
            valor = cancion.notes.orEmpty(),
            onValor = { onEvento(SongEditorEvent.SetNotes(it)) },
            etiqueta = "Notas",
            maxCaracteres = 2000,
            unaLinea = false,
        )
        // The draft notice follows estado.isDraft rather than checking tempo or sections here.
        if (estado.isDraft) {
            AvisoEnLinea(
                texto = "Esta canción es un borrador: podrás tocarla cuando tenga secciones y tempo.",
                tono = TonoDeEstado.BORRADOR,
            )
        }
    }

    Column(verticalArrangement = Arrangement.spacedBy(Medidas.entreTarjetas)) {
        EncabezadoDeSeccion("Secciones, en orden")
        if (cancion.sections.isNotEmpty()) {
            // The strip is drawn only when there are sections.
            TiraDeSecciones(kinds = cancion.sections.map { it.kind }, nombres = estado.sectionNames)
        }
        // Cards are numbered from 1 and open the options sheet by section id rather than index, so
        // the sheet finds the section again after any reordering.
        cancion.sections.forEachIndexed { indice, seccion ->
            Tarjeta(
                onClick = { onHoja(HojaDeCancion.OpcionesDeSeccion(seccion.id)) },
                descripcion = "Sección ${indice + 1}: ${seccion.displayName}, ${medidaDeSeccion(seccion)}",
            ) {
                Text(
                    text = "${indice + 1}. ${seccion.displayName}",
                    color = tinta.textoPrincipal,
                    style = Tipografia.titulo,
                    maxLines = 1,
                )
                Text(
                    text = "${seccion.kind.defaultLabel} · ${medidaDeSeccion(seccion)}",
                    color = tinta.textoSecundario,
                    style = Tipografia.secundario,
                    maxLines = 1,
                )
            }
        }
        Boton(
            texto = "Añadir sección",
            onClick = { onHoja(HojaDeCancion.NuevaSeccion) },
            jerarquia = JerarquiaDeBoton.SECUNDARIA,
            glifo = Glifo.MAS,
            anchoCompleto = true,
        )
    }

    Column(verticalArrangement = Arrangement.spacedBy(Medidas.airePequeno)) {
        EncabezadoDeSeccion("Descartar y eliminar")
        // Revert is enabled only with unsaved changes and sends the same event as the third option
        // of the exit dialog.
        Boton(
            texto = "Descartar los cambios",
            onClick = { onEvento(SongEditorEvent.Revert) },
            jerarquia = JerarquiaDeBoton.SECUNDARIA,
            activo = estado.isDirty,
            descripcion = "Volver a lo último guardado",
        )
        // Always enabled; it only raises the confirmation flag, and the dialog and the deletion
        // itself are handled by the screen.
        Boton(
            texto = "Eliminar la canción",
            onClick = onEliminar,
            jerarquia = JerarquiaDeBoton.PELIGROSA,
            glifo = Glifo.BORRAR,
        )
    }
}

/** Compases y fórmula de una sección, o que es abierta. */
private fun medidaDeSeccion(seccion: Section): String = when (val d = seccion.duration) {
    is Duration.Measured ->
        "${d.measureCount} ${if (d.measureCount == 1) "compás" else "compases"} · ${seccion.structure.timeSignature}"
    is Duration.Open -> "abierta"
}

/** Las opciones de una sección: abrirla, duplicarla, moverla o quitarla. */
@Composable
private fun HojaOpcionesDeSeccion(
    seccion: Section,
    numero: Int,
    total: Int,
    onAbrir: () -> Unit,
    onEvento: (SongEditorEvent) -> Unit,
    onCerrar: () -> Unit,
) {
    // The list is rebuilt on each composition, so the move options match the section's current
    // position.
    val opciones = buildList {
        add(OpcionDeHoja("Editar acordes y compases", Glifo.CHEVRON_DERECHA, onAbrir))
        add(OpcionDeHoja("Duplicar", Glifo.DUPLICAR, { onEvento(SongEditorEvent.DuplicateSection(seccion.id)) }))
        // Las posiciones cuentan desde 1; el evento las recibe desde 0.
        if (numero > 1) {
            // For numero 3 this sends MoveSection(2, 1), moving index 2 to index 1. The first
            // section has no "up" option.
            add(OpcionDeHoja("Subir una posición", Glifo.ARRIBA, { onEvento(SongEditorEvent.MoveSection(numero - 1, numero - 2)) }))
        }
        if (numero < total) {
            // For numero 3 of 5 this sends MoveSection(2, 3). The last section has no "down"
            // option.
            add(OpcionDeHoja("Bajar una posición", Glifo.ABAJO, { onEvento(SongEditorEvent.MoveSection(numero - 1, numero)) }))
        }
        add(OpcionDeHoja("Quitar de la canción", Glifo.BORRAR, { onEvento(SongEditorEvent.RemoveSection(seccion.id)) }, true))
    }
    HojaDeOpciones(
        titulo = seccion.displayName,
        opciones = opciones,
        onCerrar = onCerrar,
        detalle = "Sección $numero de $total · ${medidaDeSeccion(seccion)}",
    )
}

/** La hoja de una sección nueva: su tipo, cuántos compases y en qué fórmula. */
@Composable
private fun HojaNuevaSeccion(
    onCancelar: () -> Unit,
    onAnadir: (SectionKind, Int, TimeSignature) -> Unit,
) {
    // Defaults for each new sheet are a verse of 8 measures in the first formula of FORMULAS;
    // plain remember resets them each time the sheet enters composition.
    var tipo by remember { mutableStateOf(SectionKind.VERSE) }
    // Nullable because the number field can be left empty. Null disables "Añadir", and onAccion
    // then does nothing.
    var compases by remember { mutableStateOf<Int?>(8) }
    var formula by remember { mutableStateOf(FORMULAS.first().second) }
    HojaDelEditor(
        titulo = "Nueva sección",
        detalle = "Se añade al final de la canción: después la mueves donde quieras.",
        accion = "Añadir",
        onAccion = { compases?.let { onAnadir(tipo, it, formula) } },
        onCancelar = onCancelar,
        activa = compases != null,
    ) {
        Apartado(titulo = "Tipo") {
            // Chips are mapped to kinds by position in SectionKind.entries, so the selected index
            // and the chosen kind always match.
            SelectorDeChips(
                opciones = SectionKind.entries.map { it.defaultLabel },
                seleccionada = SectionKind.entries.indexOf(tipo),
                onElegir = { tipo = SectionKind.entries[it] },
            )
        }
        Apartado(titulo = "Cuánto dura") {
            CampoDeNumero(
                valor = compases,
                onValor = { compases = it },
                etiqueta = "Compases",
                minimo = 1,
                maximo = 999,
                obligatorio = true,
            )
            // formulasCon is given the current choice, and the selected chip is the first pair
            // whose value equals that choice.
            val formulas = formulasCon(formula)
            SelectorDeChips(
                opciones = formulas.map { it.first },
                seleccionada = formulas.indexOfFirst { it.second == formula },
                onElegir = { formula = formulas[it].second },
            )
        }
    }
}
