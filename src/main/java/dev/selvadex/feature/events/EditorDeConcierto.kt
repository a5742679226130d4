/*
 * Renders the editor for one concert from the model's state, not-found and read-failure flows. It
 * shows a not-found state, a retry on a failed read, a loading indicator, or the concert's fields
 * and its ordered repertoire. Every edit goes to `model.onEvent` as an `EventEditorEvent`, while
 * saving and retrying call `model.save` and `model.load` directly. Local state tracks which sheet
 * is open and whether the exit confirmation is showing, and back presses close these in order
 * before leaving. An item card opens an options sheet found by item id, and from there the
 * per-item name, notes and tempo sheets are reached; cancelling any of those goes back to the
 * options sheet.
 */
package dev.selvadex.feature.events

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
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import dev.selvadex.application.presentation.EditorMessages
import dev.selvadex.application.presentation.EventEditorEvent
import dev.selvadex.application.presentation.EventEditorState
import dev.selvadex.application.presentation.humanDate
import dev.selvadex.domain.music.EventItem
import dev.selvadex.domain.music.TargetRef
import dev.selvadex.feature.editor.CampoDeTexto
import dev.selvadex.feature.editor.HojaDeNumero
import dev.selvadex.feature.editor.HojaDelEditor
import dev.selvadex.ui.Aire
import dev.selvadex.ui.Aviso
import dev.selvadex.ui.AvisoEnLinea
import dev.selvadex.ui.BarraDePantalla
import dev.selvadex.ui.Boton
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
import dev.selvadex.ui.Tarjeta
import dev.selvadex.ui.TeclaDeIcono
import dev.selvadex.ui.Tipografia
import dev.selvadex.ui.TonoDeEstado
import dev.selvadex.ui.ValorDeCampo

/**
 * Editor de UN concierto: título, fecha y notas; su repertorio (añadir canciones y popurrís,
 * reordenar, quitar, y el nombre visible, las notas y el tempo de cada tema); deshacer,
 * rehacer y descartar; guardar y tocarlo en vivo. [onStart] recibe el id del concierto.
 */
@Composable
fun EditorDeConciertoScreen(
    model: EventEditorViewModel,
    onGoBack: () -> Unit,
    onStart: (eventId: String) -> Unit,
) {
    val tinta = LocalTinta.current
    // Each flow is collected with lifecycle awareness, so the screen stops collecting while it is
    // not at least started.
    val estado by model.state.collectAsStateWithLifecycle()
    val noEncontrado by model.notFound.collectAsStateWithLifecycle()
    val falloDeLectura by model.falloDeLectura.collectAsStateWithLifecycle()
    // Null means no sheet is open. The value is held with `remember`, so it survives recomposition
    // but not a configuration change.
    var hoja by remember { mutableStateOf<Hoja?>(null) }
    var confirmarSalida by remember { mutableStateOf(false) }

    // The delegated `estado` cannot be smart-cast, so it is copied to a local `val`; this lets
    // later checks use `actual.isDirty` after the null test.
    val actual = estado
    // Atrás cierra primero la hoja o el diálogo abierto; con cambios sin guardar pregunta.
    val alVolver: () -> Unit = {
        when {
            // The order of the branches matters. With a sheet open and unsaved changes, the first
            // back press closes the sheet, the second shows the confirmation, and a third
            // dismisses it instead of leaving.
            hoja != null -> hoja = null
            confirmarSalida -> confirmarSalida = false
            // A null state is treated as not dirty, so backing out while loading leaves at once.
            actual?.isDirty == true -> confirmarSalida = true
            else -> onGoBack()
        }
    }
    // The handler is active for as long as this composable is composed, and `alVolver` calls
    // `onGoBack` itself when nothing else applies.
    BackHandler(onBack = alVolver)

    Box(Modifier.fillMaxSize()) {
        Column(Modifier.fillMaxSize()) {
            BarraDePantalla(
                titulo = actual?.titleInput?.takeIf { it.isNotBlank() } ?: "Concierto",
                detalle = when {
                    // Not-found is checked before the null state, so a concert that is gone reads
                    // "Ya no está" even if an older state is still held.
                    noEncontrado -> "Ya no está"
                    actual == null -> "Leyendo…"
                    actual.isDirty -> "Con cambios sin guardar"
                    else -> "Guardado"
                },
                onVolver = alVolver,
                acciones = {
                    if (actual != null) {
                        TeclaDeIcono(
                            glifo = Glifo.ANTERIOR,
                            descripcion = "Deshacer el último cambio",
                            onClick = { model.onEvent(EventEditorEvent.Undo) },
                            color = tinta.textoPrincipal,
                            activa = actual.canUndo,
                        )
                        TeclaDeIcono(
                            glifo = Glifo.SIGUIENTE,
                            descripcion = "Rehacer el cambio deshecho",
                            onClick = { model.onEvent(EventEditorEvent.Redo) },
                            color = tinta.textoPrincipal,
                            activa = actual.canRedo,
                        )
                    }
                },
            )
            // `weight(1f)` gives the scrolling area all the height left over, which keeps the save
            // bar pinned below it.
            Column(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth()
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = Medidas.margen),
                verticalArrangement = Arrangement.spacedBy(Medidas.entreTarjetas),
            ) {
                // The branches are tested in order: not-found, then read failure, then loading.
                // Content shows only when both flags are clear and the state is non-null.
                when {
                    noEncontrado -> Estado(
                        titulo = "Ese concierto ya no está",
                        detalle = EditorMessages.notFound("El concierto").text,
                        glifo = Glifo.CONCIERTO,
                        accion = "Volver",
                        onAccion = onGoBack,
                    )
                    falloDeLectura -> Estado(
                        titulo = EditorMessages.TEXTO_DE_LECTURA_FALLIDA,
                        detalle = "El concierto sigue en tu dispositivo; no se ha podido leer ahora.",
                        glifo = Glifo.CONCIERTO,
                        accion = EditorMessages.ACCION_REINTENTAR_LECTURA,
                        onAccion = { model.load() },
                    )
                    actual == null -> Cargando("Leyendo el concierto")
                    else -> ContenidoDelConcierto(actual, model::onEvent) { hoja = it }
                }
                // The trailing space keeps the last card from sitting flush against the save bar.
                Aire(Medidas.aire)
            }
            // Barra de guardado; en vivo se toca lo guardado, así que Tocar pide guardar antes.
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
                    // Save is enabled only when there are unsaved changes and the state reports a
                    // savable title. Both conditions must hold.
                    Boton(
                        texto = "Guardar",
                        onClick = { model.save() },
                        modifier = Modifier.weight(1f),
                        activo = actual.isDirty && actual.hasSavableTitle,
                        descripcion = "Guardar los cambios del concierto",
                    )
                    // Tocar passes the id's string value and needs a clean, executable event.
                    // While dirty, its description tells the user to save first.
                    Boton(
                        texto = "Tocar",
                        onClick = { onStart(actual.event.id.value) },
                        modifier = Modifier.weight(1f),
                        jerarquia = JerarquiaDeBoton.SECUNDARIA,
                        activo = !actual.isDirty && actual.event.isExecutable,
                        descripcion = if (actual.isDirty) "Guarda el concierto para tocarlo" else "Tocar el concierto en vivo",
                        glifo = Glifo.PLAY,
                    )
                }
            }
        }

        // Sheets are drawn in the outer `Box` after the `Column`, so they appear over the content.
        // They are composed only once a state exists.
        if (actual != null) {
            HojaDelConcierto(actual, hoja, model::onEvent) { hoja = it }
        }

        // Confirming clears the flag before leaving. The third choice sends `Revert` and keeps the
        // user on this screen.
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
                    model.onEvent(EventEditorEvent.Revert)
                    confirmarSalida = false
                },
            )
        }
    }
}

/** Los datos del concierto y su repertorio en orden. */
@Composable
private fun ContenidoDelConcierto(
    estado: EventEditorState,
    onEvento: (EventEditorEvent) -> Unit,
    onHoja: (Hoja) -> Unit,
) {
    val tinta = LocalTinta.current
    val concierto = estado.event
    // Any pending feedback message is shown above the fields, styled as an error when `isError` is
    // set.
    estado.feedback?.let { Aviso(texto = it.text, esError = it.isError) }

    Tarjeta {
        EncabezadoDeSeccion("Datos")
        // The name field does not allow an empty value and shows the given message when empty. It
        // is capped at 80 characters.
        CampoDeTexto(
            valor = estado.titleInput,
            onValor = { onEvento(EventEditorEvent.SetTitle(it)) },
            etiqueta = "Nombre",
            maxCaracteres = 80,
            permitirVacio = false,
            mensajeSiVacio = "El concierto necesita un nombre para guardarse.",
            valorDe = ValorDeCampo.PROTAGONISTA,
        )
        // The date is edited as raw text and sent as typed. The readable `humanDate` hint appears
        // only when the event has a date.
        CampoDeTexto(
            valor = concierto.date.orEmpty(),
            onValor = { onEvento(EventEditorEvent.SetDate(it)) },
            etiqueta = "Fecha",
            ayuda = concierto.date?.let { humanDate(it) },
            marcador = "2026-07-11",
            maxCaracteres = 16,
        )
        // `unaLinea = false` makes this field multi-line. It is capped at 2000 characters.
        CampoDeTexto(
            valor = concierto.notes.orEmpty(),
            onValor = { onEvento(EventEditorEvent.SetNotes(it)) },
            etiqueta = "Notas",
            maxCaracteres = 2000,
            unaLinea = false,
        )
    }

    Column(verticalArrangement = Arrangement.spacedBy(Medidas.entreTarjetas)) {
        EncabezadoDeSeccion("Repertorio, en orden")
        // An empty repertoire gets a draft-toned notice, and the add button below is still shown.
        if (concierto.items.isEmpty()) {
            AvisoEnLinea(
                texto = "Este concierto todavía no tiene repertorio: añade una canción o un popurrí para poder tocarlo.",
                tono = TonoDeEstado.BORRADOR,
            )
        }
        // Positions are shown starting from 1. A click opens the options sheet by item id rather
        // than by index, so the sheet works out the current position when it is shown.
        concierto.items.forEachIndexed { indice, tema ->
            val nombre = nombreDelTema(estado, tema)
            Tarjeta(
                onClick = { onHoja(Hoja.OpcionesDeTema(tema.id)) },
                descripcion = "Tema ${indice + 1}: $nombre",
            ) {
                Text(
                    text = "${indice + 1}. $nombre",
                    color = tinta.textoPrincipal,
                    style = Tipografia.titulo,
                    maxLines = 1,
                )
                // Only the non-null parts are joined with " · ". For example, a song item with no
                // tempo override and the notes "Bis" reads "Canción · Bis".
                Text(
                    text = listOfNotNull(
                        if (tema.target is TargetRef.ToSong) "Canción" else "Popurrí",
                        tema.tempoOverride?.toString(),
                        tema.notes,
                    ).joinToString(" · "),
                    color = tinta.textoSecundario,
                    style = Tipografia.secundario,
                    maxLines = 1,
                )
            }
        }
        // Adding opens the add sheet. The add sheet itself appends the chosen item at the end of
        // the repertoire.
        Boton(
            texto = "Añadir tema",
            onClick = { onHoja(Hoja.AnadirTema) },
            jerarquia = JerarquiaDeBoton.SECUNDARIA,
            glifo = Glifo.MAS,
            anchoCompleto = true,
        )
    }
}

/** El nombre con el que se ve un tema: el propio, o el título de su canción o popurrí. */
private fun nombreDelTema(estado: EventEditorState, tema: EventItem): String =
    tema.displayName ?: when (val destino = tema.target) {
        is TargetRef.ToSong -> estado.availableSongs.firstOrNull { it.id == destino.songId }?.title
        is TargetRef.ToMedley -> estado.availableMedleys.firstOrNull { it.id == destino.medleyId }?.title
    } ?: "No disponible"

/** La hoja abierta del concierto, si hay una. */
@Composable
private fun HojaDelConcierto(
    estado: EventEditorState,
    hoja: Hoja?,
    onEvento: (EventEditorEvent) -> Unit,
    onHoja: (Hoja?) -> Unit,
) {
    val temas = estado.event.items
    // `hoja` is a nullable sealed value; each case draws its own sheet, and `null` draws nothing.
    when (hoja) {
        // Songs are listed first, then medleys. Every choice appends the item and closes the
        // sheet. Songs that are not executable are still offered, only marked "Borrador".
        Hoja.AnadirTema -> HojaDeOpciones(
            titulo = "Añadir tema",
            opciones = estado.availableSongs.map { cancion ->
                OpcionDeHoja(
                    cancion.title,
                    Glifo.CANCION,
                    { onEvento(EventEditorEvent.AppendItem(TargetRef.ToSong(cancion.id))); onHoja(null) },
                    detalle = if (cancion.isExecutable) null else "Borrador",
                )
            } + estado.availableMedleys.map { popurri ->
                OpcionDeHoja(
                    popurri.title,
                    Glifo.POPURRI,
                    { onEvento(EventEditorEvent.AppendItem(TargetRef.ToMedley(popurri.id))); onHoja(null) },
                    detalle = "Popurrí de ${popurri.segmentCount} ${if (popurri.segmentCount == 1) "pieza" else "piezas"}",
                )
            },
            onCerrar = { onHoja(null) },
            detalle = "Se añade al final del repertorio.",
        )
        is Hoja.OpcionesDeTema -> {
            // The position is looked up by id each time. If no item has that id, `indexOfFirst`
            // gives -1 and no sheet is composed.
            val indice = temas.indexOfFirst { it.id == hoja.itemId }
            if (indice >= 0) {
                val tema = temas[indice]
                HojaDeOpciones(
                    titulo = nombreDelTema(estado, tema),
                    opciones = buildList {
                        // The name, notes and tempo options open the matching per-item sheet,
                        // which returns here on cancel.
                        add(OpcionDeHoja("Nombre visible", Glifo.NOTA, { onHoja(Hoja.NombreVisible(tema.id)) }))
                        add(OpcionDeHoja("Notas del tema", Glifo.NOTA, { onHoja(Hoja.NotasDelTema(tema.id)) }))
                        add(OpcionDeHoja("Tempo del tema", Glifo.TEMPO, { onHoja(Hoja.TempoDelTema(tema.id)) }))
                        // "Subir" is offered only when the item is not first, and "Bajar" only
                        // when it is not last. With three items, index 0 shows only "Bajar", index
                        // 2 only "Subir", and a single item shows neither.
                        if (indice > 0) {
                            // The move is sent as an index pair and the sheet closes, so a new
                            // options sheet would look up the item's new position.
                            add(OpcionDeHoja("Subir una posición", Glifo.ARRIBA, { onEvento(EventEditorEvent.MoveItem(indice, indice - 1)); onHoja(null) }))
                        }
                        if (indice < temas.lastIndex) {
                            add(OpcionDeHoja("Bajar una posición", Glifo.ABAJO, { onEvento(EventEditorEvent.MoveItem(indice, indice + 1)); onHoja(null) }))
                        }
                        // Removal is sent by item id, and the sheet closes afterwards.
                        add(OpcionDeHoja("Quitar del concierto", Glifo.BORRAR, { onEvento(EventEditorEvent.RemoveItem(tema.id)); onHoja(null) }, true))
                    },
                    onCerrar = { onHoja(null) },
                    detalle = "Tema ${indice + 1} de ${temas.size}",
                )
            }
        }
        is Hoja.NombreVisible -> temas.firstOrNull { it.id == hoja.itemId }?.let { tema ->
            HojaDeTextoDelTema(
                titulo = "Nombre visible",
                etiqueta = "Nombre en este concierto",
                inicial = tema.displayName.orEmpty(),
                onCancelar = { onHoja(Hoja.OpcionesDeTema(tema.id)) },
                onPoner = { onEvento(EventEditorEvent.SetItemDisplayName(tema.id, it)); onHoja(null) },
            )
        }
        is Hoja.NotasDelTema -> temas.firstOrNull { it.id == hoja.itemId }?.let { tema ->
            HojaDeTextoDelTema(
                titulo = "Notas del tema",
                etiqueta = "Notas",
                inicial = tema.notes.orEmpty(),
                onCancelar = { onHoja(Hoja.OpcionesDeTema(tema.id)) },
                onPoner = { onEvento(EventEditorEvent.SetItemNotes(tema.id, it)); onHoja(null) },
            )
        }
        is Hoja.TempoDelTema -> temas.firstOrNull { it.id == hoja.itemId }?.let { tema ->
            HojaDeNumero(
                titulo = "Tempo del tema",
                detalle = "El tempo con el que suena este tema en este concierto. La canción no cambia.",
                etiqueta = "Tempo en BPM",
                inicial = tema.tempoOverride?.bpm,
                minimo = 20,
                maximo = 400,
                accion = "Aplicar",
                onAplicar = { onEvento(EventEditorEvent.SetItemTempoOverride(tema.id, it)); onHoja(null) },
                onCancelar = { onHoja(Hoja.OpcionesDeTema(tema.id)) },
                ayuda = "De 20 a 400 BPM.",
                etiquetaDeQuitar = "Quitar: usar su propio tempo",
                onQuitar = if (tema.tempoOverride != null) {
                    { onEvento(EventEditorEvent.SetItemTempoOverride(tema.id, null)); onHoja(null) }
                } else {
                    // When the item has no tempo override, no remove action is passed, so only
                    // applying a value or cancelling is available.
                    null
                },
            )
        }
        // With no sheet selected, nothing is drawn.
        null -> Unit
    }
}

/** Hoja de un texto de un tema; vacío lo quita. */
@Composable
private fun HojaDeTextoDelTema(
    titulo: String,
    etiqueta: String,
    inicial: String,
    onCancelar: () -> Unit,
    onPoner: (String?) -> Unit,
) {
    // The text lives only in this sheet and starts from `inicial`. Cancelling discards it, and
    // only "Poner" sends it on.
    var texto by remember { mutableStateOf(inicial) }
    HojaDelEditor(
        titulo = titulo,
        detalle = "Solo para este concierto. Vacío, se quita.",
        accion = "Poner",
        onAccion = { onPoner(texto.ifBlank { null }) },
        onCancelar = onCancelar,
    ) {
        // The per-item name and notes are each capped at 200 characters.
        CampoDeTexto(valor = texto, onValor = { texto = it }, etiqueta = etiqueta, maxCaracteres = 200)
    }
}
