/*
 * Shows the music library as one scrollable screen with three tabs: songs, medleys and concerts.
 * Each tab offers search, sort chips, an empty or no-match state, and rows that open, play or show
 * options for an item. Read state comes from the view model's `state` flow, collected with the
 * lifecycle, and every search, sort, create and delete goes back through the view model. A handful
 * of local `remember` slots decide which overlay is shown: the creation form, the options sheet,
 * or a delete confirmation. The private formatting functions at the end build the row subtitles,
 * the header summary and the accessibility descriptions.
 */
package dev.selvadex.feature.library

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import dev.selvadex.application.help.ContextualHelp
import dev.selvadex.application.home.chainLabel
import dev.selvadex.application.port.EventSummary
import dev.selvadex.application.port.MedleySummary
import dev.selvadex.application.port.ObyRootKind
import dev.selvadex.application.port.SongSummary
import dev.selvadex.application.presentation.avisoDeBorradoDeCancion
import dev.selvadex.application.repertoire.EventOrder
import dev.selvadex.application.repertoire.MedleyOrder
import dev.selvadex.application.repertoire.SongOrder
import dev.selvadex.domain.identity.EventId
import dev.selvadex.domain.identity.MedleyId
import dev.selvadex.domain.identity.SongId
import dev.selvadex.domain.music.Key
import dev.selvadex.domain.music.SectionKind
import dev.selvadex.domain.music.TimeSignature
import dev.selvadex.ui.AireFinal
import dev.selvadex.ui.Aviso
import dev.selvadex.ui.AvisoEnLinea
import dev.selvadex.ui.Boton
import dev.selvadex.ui.Buscador
import dev.selvadex.ui.Cargando
import dev.selvadex.ui.Chip
import dev.selvadex.ui.Confirmacion
import dev.selvadex.ui.ControlSegmentado
import dev.selvadex.ui.Estado
import dev.selvadex.ui.Filo
import dev.selvadex.ui.Glifo
import dev.selvadex.ui.GrupoDeChips
import dev.selvadex.ui.HojaDeOpciones
import dev.selvadex.ui.Icono
import dev.selvadex.ui.JerarquiaDeBoton
import dev.selvadex.ui.LocalTinta
import dev.selvadex.ui.Medidas
import dev.selvadex.ui.OpcionDeHoja
import dev.selvadex.ui.PastillaDeEstado
import dev.selvadex.ui.PastillaDeTono
import dev.selvadex.ui.Tarjeta
import dev.selvadex.ui.TeclaDeIcono
import dev.selvadex.ui.Tinta
import dev.selvadex.ui.Tipografia
import dev.selvadex.ui.TiraDeEslabones
import dev.selvadex.ui.TonoDeEstado
import dev.selvadex.ui.colorDeSeccion
import dev.selvadex.ui.entrada
import dev.selvadex.ui.halo

/* ─────────────────────────────────────────────────────────────────────────────
 * La entrada a tu música.
 *
 * Tres pestañas —Canciones, Popurrís, Conciertos—, una ayuda que nombra la
 * pestaña donde estás y se puede ocultar para siempre, y un formulario de
 * creación por cada tipo.
 * ─────────────────────────────────────────────────────────────────────────── */

private val PESTANAS = listOf("Canciones", "Popurrís", "Conciertos")

/**
 * Hosts the whole library; the `on*` callbacks receive an item id as a string and leave navigation
 * to the caller. `onCompartir` and `onExportar` are optional: when either is null, the share key
 * or the "Exportar" sheet entry is not shown at all.
 */
@Composable
fun BibliotecaScreen(
    viewModel: LibraryViewModel,
    pestanaInicial: Int = 0,
    onAbrirCancion: (String) -> Unit,
    onAbrirPopurri: (String) -> Unit,
    onAbrirConcierto: (String) -> Unit,
    onTocarConcierto: (String) -> Unit,
    onTocarCancion: (String) -> Unit,
    onTocarPopurri: (String) -> Unit,
    onCompartir: (() -> Unit)? = null,
    onExportar: ((ObyRootKind, String) -> Unit)? = null,
    modifier: Modifier = Modifier,
) {
    // Theme colours, read once here and reused by the header and the create button below.
    val tinta = LocalTinta.current
    // Every visible list, query, order, flag and message below is read from this one snapshot, so
    // a view-model update recomposes the whole screen.
    val state by viewModel.state.collectAsStateWithLifecycle()
    // Keyed on `pestanaInicial`, so a caller passing a new value resets the tab, while user taps
    // only change the local value. The coercion keeps the index within the three tabs: 5 becomes 2
    // and -1 becomes 0.
    var pestana by remember(pestanaInicial) { mutableStateOf(pestanaInicial.coerceIn(0, 2)) }
    // Null means no creation form is open; 0, 1 and 2 use the same numbering as the tabs, so the
    // "+" key can copy `pestana` straight into it.
    var tipoCreacion by remember { mutableStateOf<Int?>(null) }
    // Target of the generic delete confirmation further down; setting it opens that dialog, and
    // resetting it to null closes it.
    var pedirBorrado by remember { mutableStateOf<Borrador?>(null) }
    // The row whose options sheet is open, holding its id and title; null hides the sheet.
    var opcionesDeFila by remember { mutableStateOf<OpcionesDeFila?>(null) }
    // A single flag for every tab, held only while this screen stays in composition; unlike
    // `dismissHintForever`, it is not stored anywhere.
    var ayudaCerrada by remember { mutableStateOf(false) }

    // Keyed on `Unit`, so the refresh runs once each time the screen enters composition, not on
    // every recomposition.
    LaunchedEffect(Unit) { viewModel.refresh(false) }

    Column(modifier.fillMaxSize()) {
        // Cabecera: el título, «cuándo hablaba», y la entrada para crear
        // según la pestaña donde estés.
        Row(
            Modifier
                .fillMaxWidth()
                .padding(horizontal = Medidas.margen)
                .padding(top = Medidas.airePequeno, bottom = Medidas.aire)
                .halo(fraccionDelAncho = 1.1f)
                .padding(horizontal = Medidas.airePequeno, vertical = Medidas.aireMini),
            horizontalArrangement = Arrangement.spacedBy(Medidas.aire),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Takes the remaining width, so the title and the summary ellipsize before they push
            // the keys off the row.
            Column(Modifier.weight(1f)) {
                // Fixed screen title, kept to one line and ellipsized on narrow screens.
                Text("Tu música", style = Tipografia.pantalla, color = tinta.textoPrincipal, maxLines = 1, overflow = TextOverflow.Ellipsis)
                // The subtitle comes from `cuandoHablabaElRepertorio`, so it reads "Leyendo…"
                // while loading and gives the counts afterwards.
                Text(cuandoHablabaElRepertorio(state), style = Tipografia.secundario, color = tinta.textoSecundario, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
            // Shown only when the caller supplies a share action.
            if (onCompartir != null) {
                TeclaDeIcono(Glifo.COPIAR, "Compartir y recibir archivos", onCompartir)
            }
            // El «+» crea lo que corresponde a la pestaña actual.
            Box(
                Modifier
                    .size(Medidas.objetivo)
                    .clip(RoundedCornerShape(Medidas.radioPildora))
                    .background(Brush.verticalGradient(listOf(tinta.acentoArriba, tinta.acentoAbajo)))
                    .clickable { tipoCreacion = pestana }
                    .clearAndSetSemantics {
                        // `clearAndSetSemantics` drops the inner icon's semantics, so this
                        // description, which follows the current tab, is all a screen reader
                        // announces.
                        contentDescription = when (pestana) {
                            0 -> "Crear una canción"
                            1 -> "Crear un popurrí"
                            else -> "Crear un concierto"
                        }
                        // The Box is made clickable by a modifier, not by a button widget, so its
                        // button role has to be declared here.
                        role = Role.Button
                    },
                contentAlignment = Alignment.Center,
            ) { Icono(Glifo.MAS, tinta.sobreAcento, Medidas.icono) }
        }

        // `weight(1f)` gives this column all the height the header leaves free. Because it is a
        // plain scrolling Column rather than a lazy list, every row of the current tab is composed
        // at once.
        Column(
            Modifier
                .weight(1f)
                .fillMaxWidth()
                .entrada()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = Medidas.margen),
            verticalArrangement = Arrangement.spacedBy(Medidas.entreTarjetas),
        ) {
            // Tab labels come from `PESTANAS`, and the index passed back writes `pestana`
            // directly; the descriptions follow the same 0/1/other numbering.
            ControlSegmentado(
                PESTANAS, pestana, { pestana = it },
                descripcionDe = {
                    when (it) {
                        // Spoken description of the first segment.
                        0 -> "Canciones: tu repertorio de temas"
                        // Spoken description of the second segment; every other index falls to the
                        // concerts text.
                        1 -> "Popurrís: canciones encadenadas"
                        else -> "Conciertos: el orden en que vas a tocar"
                    }
                },
            )

            // Handled failure shows a passive, dismissible notice.
            state.message?.let { Aviso(it, esError = state.isError) { viewModel.clearMessage() } }

            // La ayuda nombra la pestaña donde estás; lo que se oculta queda
            // oculto para siempre.
            AyudaDeLaPestana(
                pestana = pestana,
                ayudaHabilitada = state.helpEnabled,
                descartados = state.dismissedHints,
                cerrada = ayudaCerrada,
                onCerrar = { ayudaCerrada = true },
                onNoVolver = { viewModel.dismissHintForever(it) },
            )

            // While loading, only the tab body is replaced: the segmented control, the notice and
            // the help above stay visible.
            if (state.isLoading) Cargando("Leyendo tu repertorio")
            else when (pestana) {
                // Sort chips and search call the view model directly. The options callback wraps
                // the row into `OpcionesDeFila`, carrying the raw id string and the title for the
                // sheet.
                0 -> PestanaDeCanciones(
                    state = state,
                    buscar = viewModel::onSongsQueryChange,
                    ordenar = viewModel::setSongsOrder,
                    onAbrir = onAbrirCancion,
                    onTocar = onTocarCancion,
                    onOpciones = { opcionesDeFila = OpcionesDeFila.Cancion(it.id.value, it.title) },
                    onCrear = { tipoCreacion = 0 },
                )
                // Same wiring as the songs tab, for medleys; the empty-state action opens the
                // medley form (type 1).
                1 -> PestanaDePopurris(
                    state = state,
                    buscar = viewModel::onMedleysQueryChange,
                    ordenar = viewModel::setMedleysOrder,
                    onAbrir = onAbrirPopurri,
                    onTocar = onTocarPopurri,
                    onOpciones = { opcionesDeFila = OpcionesDeFila.Popurri(it.id.value, it.title) },
                    onCrear = { tipoCreacion = 1 },
                )
                else -> PestanaDeConciertos(state, viewModel::onEventsQueryChange, viewModel::setEventsOrder, onAbrirConcierto, onTocarConcierto, { opcionesDeFila = OpcionesDeFila.Concierto(it.id.value, it.title) }, { tipoCreacion = 2 })
            }

            // Trailing space at the end of the scrolling content.
            AireFinal()
        }
    }

    // ── Creación: una forma, tres vectores de entrada ────────────────────
    when (tipoCreacion) {
        // The song form collects seven values and hands them unchanged to `crearCancion`, together
        // with a setter for `tipoCreacion`; the form stays open until that setter is called with
        // null.
        0 -> FormularioDeCancion(
            onCancelar = { tipoCreacion = null },
            onCrear = { titulo, seccion, compases, formula, subdivisiones, bpm, tono ->
                crearCancion(viewModel, onAbrirCancion, { tipoCreacion = it }, titulo, seccion, compases, formula, subdivisiones, bpm, tono)
            },
        )
        // Medleys only need a name, so the generic title form is used with medley texts.
        1 -> FormularioDeTitulo(
            titulo = "Nuevo popurrí",
            marcador = "Nombre del popurrí",
            detalle = "Se crea vacío: después le añades los trozos de tus canciones.",
            etiqueta = "Popurrí",
            onCancelar = { tipoCreacion = null },
            onCrear = { crearPopurri(viewModel, onAbrirPopurri, { tipoCreacion = it }, it) },
        )
        // The concert form passes a name and an optional date string on to `crearConcierto`.
        2 -> FormularioDeConcierto(
            onCancelar = { tipoCreacion = null },
            onCrear = { nombre, fecha -> crearConcierto(viewModel, onAbrirConcierto, { tipoCreacion = it }, nombre, fecha) },
        )
    }

    // El borrado de una canción se confirma según dónde se usa; mientras se
    // comprueba, confirmar solo cancela.
    state.borradoDeCancion?.let { borrado ->
        val aviso = avisoDeBorradoDeCancion(
            borrado.titulo,
            borrado.impacto,
            borrado.impacto?.let { it.isUsed || it.unresolvedMedleys.isNotEmpty() } ?: false,
        )
        // While `calculando` is true the texts are fixed placeholders and the dialog is never
        // marked dangerous. Once the usage check finishes, the titles, labels and danger flag come
        // from `avisoDeBorradoDeCancion`.
        Confirmacion(
            titulo = if (borrado.calculando) "¿Eliminar la canción?" else aviso.titulo,
            detalle = if (borrado.calculando) "Comprobando dónde se usa «${borrado.titulo}»…" else aviso.detalle,
            confirmar = if (borrado.calculando) "Espera" else aviso.etiquetaDeConfirmacion,
            onConfirmar = {
                if (!borrado.calculando && aviso.permiteBorrar) {
                    // Deletes only when the check is done and the notice allows it;
                    // `quitaDePopurris` tells the view model whether to remove the song from
                    // medleys as well.
                    viewModel.confirmarBorradoDeCancion(aviso.quitaDePopurris)
                } else {
                    // Pressing confirm while the check is still running, or when deletion is not
                    // allowed, behaves like cancel, so the dialog never stays open without a way
                    // out.
                    viewModel.cancelarBorradoDeCancion()
                }
            },
            onCancelar = { viewModel.cancelarBorradoDeCancion() },
            peligrosa = !borrado.calculando && aviso.esPeligroso,
        )
    }

    // Generic "cannot be undone" confirmation for all three kinds. For a song, confirming here
    // does not delete it: it only calls `pedirBorradoDeCancion`. The shown code deletes a song
    // only through `confirmarBorradoDeCancion`, in the `borradoDeCancion` dialog above.
    pedirBorrado?.let { objetivo ->
        val titulo = objetivo.titulo
        // `articulo` lets one title template read correctly for each kind.
        Confirmacion(
            titulo = "¿Eliminar ${objetivo.articulo}?",
            detalle = "Se elimina «$titulo» de este dispositivo. No se puede deshacer.",
            confirmar = "Eliminar",
            onConfirmar = {
                when (objetivo) {
                    is Borrador.Cancion -> viewModel.pedirBorradoDeCancion(SongId(objetivo.id), objetivo.titulo)
                    is Borrador.Popurri -> viewModel.deleteMedley(MedleyId(objetivo.id))
                    is Borrador.Concierto -> viewModel.deleteEvent(EventId(objetivo.id))
                }
                pedirBorrado = null
            },
            onCancelar = { pedirBorrado = null },
        )
    }

    // Builds the sheet entries in a fixed order: Abrir, then Exportar when available, then
    // Eliminar.
    opcionesDeFila?.let { fila ->
        val opciones = buildList {
            // Every entry runs its action first and then clears `opcionesDeFila`, so the sheet
            // closes after any choice.
            add(
                OpcionDeHoja("Abrir", Glifo.CHEVRON_DERECHA, {
                    // The branch is chosen by the row kind stored when the sheet was opened, not
                    // by the current tab.
                    when (fila) {
                        is OpcionesDeFila.Cancion -> onAbrirCancion(fila.id)
                        is OpcionesDeFila.Popurri -> onAbrirPopurri(fila.id)
                        is OpcionesDeFila.Concierto -> onAbrirConcierto(fila.id)
                    }
                    // Clearing the row here closes the sheet once navigation has been requested.
                    opcionesDeFila = null
                }),
            )
            // Leaving out `onExportar` removes the entry entirely rather than showing a disabled
            // one.
            onExportar?.let { exportar ->
                add(
                    OpcionDeHoja("Exportar", Glifo.COPIAR, {
                        // Maps each row kind to its `ObyRootKind`; concerts are exported as
                        // `CONCERT`.
                        when (fila) {
                            is OpcionesDeFila.Cancion -> exportar(ObyRootKind.SONG, fila.id)
                            is OpcionesDeFila.Popurri -> exportar(ObyRootKind.MEDLEY, fila.id)
                            is OpcionesDeFila.Concierto -> exportar(ObyRootKind.CONCERT, fila.id)
                        }
                        // Closes the sheet after the export callback has been called.
                        opcionesDeFila = null
                    }),
                )
            }
            // Eliminar sits last, after the optional Exportar entry.
            add(
                OpcionDeHoja("Eliminar", Glifo.BORRAR, {
                    // This `when` produces a value and has no `else`, so a new row kind will not
                    // compile until it has a branch here and in the two `when`s above.
                    pedirBorrado = when (fila) {
                        is OpcionesDeFila.Cancion -> Borrador.Cancion(fila.id, fila.titulo)
                        is OpcionesDeFila.Popurri -> Borrador.Popurri(fila.id, fila.titulo)
                        is OpcionesDeFila.Concierto -> Borrador.Concierto(fila.id, fila.titulo)
                    }
                    // The sheet closes as the confirmation opens, so the two never show together.
                    opcionesDeFila = null
                }, true),
            )
        }
        // The sheet title is the row's title; `detalle` comes from the `OpcionesDeFila` value.
        HojaDeOpciones(titulo = fila.titulo, opciones = opciones, onCerrar = { opcionesDeFila = null }, detalle = fila.detalle)
    }
}

// ── Presentación ────────────────────────────────────────────────────────────

// Lectura y escritura de los estados de la pantalla de biblioteca.
private fun readIndex(state: MutableState<Int>): Int = state.value

private fun writeIndex(state: MutableState<Int>, i: Int) { state.value = i }

private fun readNullableIndex(state: MutableState<Int?>): Int? = state.value

private fun readBorrador(state: MutableState<Borrador?>): Borrador? = state.value

private fun readOpciones(state: MutableState<OpcionesDeFila?>): OpcionesDeFila? = state.value

private fun readFlag(state: MutableState<Boolean>): Boolean = state.value

private fun writeFlag(state: MutableState<Boolean>, value: Boolean) { state.value = value }

/**
 * Forwards the song form's values to `createSong` unchanged. `crear` is the `tipoCreacion` setter
 * from `BibliotecaScreen`, so passing null is what closes the form.
 */
private fun crearCancion(
    model: LibraryViewModel,
    onAbrir: (String) -> Unit,
    crear: (Int?) -> Unit,
    title: String,
    kind: SectionKind,
    measures: Int,
    signature: TimeSignature,
    subdivisions: Int,
    tempoBpm: Int?,
    key: Key?,
) {
    // The form is cleared inside the callback that receives the new id, just before opening that
    // id. This closes the creation form first, and the form stays open until the model calls back.
    model.createSong(
        title,
        kind,
        measures,
        signature,
        subdivisions,
        tempoBpm,
        key,
        { id ->
            crear(null)
            // The new song's id is unwrapped to its string value, the form the navigation
            // callbacks expect.
            onAbrir(id.value)
        },
    )
}

/**
 * Medley version of the same flow: only the title is sent, and navigation waits for the id the
 * model returns.
 */
private fun crearPopurri(
    model: LibraryViewModel,
    onAbrir: (String) -> Unit,
    crear: (Int?) -> Unit,
    title: String,
) {
    // The medley creation form is closed only when the model returns an id, right before the new
    // medley is opened.
    model.createMedley(title) { id ->
        crear(null)
        // Opens the new medley by its raw id string.
        onAbrir(id.value)
    }
}

/**
 * Concert version; the optional date string is passed through as given.
 */
private fun crearConcierto(
    model: LibraryViewModel,
    onAbrir: (String) -> Unit,
    crear: (Int?) -> Unit,
    name: String,
    date: String?,
) {
    // The event date may be null. The concert creation form is closed only in the callback, before
    // the new event is opened.
    model.createEvent(name, date) { id ->
        crear(null)
        // Opens the new concert through the same callback its rows use.
        onAbrir(id.value)
    }
}

/** La ayuda contextual de cada pestaña: un aviso breve que se va para siempre al pulsar
 *  «Entendido». Los textos vienen de [ContextualHelp]. */
@Composable
private fun AyudaDeLaPestana(
    pestana: Int,
    ayudaHabilitada: Boolean,
    descartados: Set<String>,
    cerrada: Boolean,
    onCerrar: () -> Unit,
    onNoVolver: (pista: String) -> Unit,
) {
    // Dialog colours, read before the early returns below.
    val tinta = LocalTinta.current
    // Maps the tab to the hint key. The same key is used to look up visibility, to fetch the text
    // and to dismiss the hint for good, so all three must stay identical.
    val pista =
        when (pestana) {
            // Hint key for the songs tab.
            0 -> "songs.structure"
            // Hint key for the medleys tab; every other index uses the concerts key.
            1 -> "medleys.chain"
            else -> "events.play"
        }
    // The checks run in order: the local close flag, then whether help is visible for this key,
    // then whether any text exists. Failing any of them shows nothing.
    if (cerrada) return
    // Passes the global help switch and the dismissed keys from the view-model state to
    // `ContextualHelp`, which decides visibility.
    if (!ContextualHelp.isVisible(pista, ayudaHabilitada, descartados)) return
    // A key with no registered text simply produces no dialog, rather than an empty one.
    val texto = ContextualHelp.hint(pista)?.text ?: return
    // The dialog heading repeats the tab's label, with the same index mapping as the hint key.
    val titulo =
        when (pestana) {
            // Heading for the songs tab.
            0 -> "Canciones"
            // Heading for the medleys tab; every other index gets "Conciertos".
            1 -> "Popurrís"
            else -> "Conciertos"
        }
    // Dismissing the dialog (back or tapping outside) calls `onNoVolver`, just like "Entendido",
    // so any way of closing it hides this hint for good.
    val cerrar = remember(pista, onNoVolver) { { onNoVolver(pista) } }
    // A modal dialog, so the rest of the screen cannot be used until it is closed.
    Dialog(onDismissRequest = cerrar) {
        // The dialog panel: surface colour, rounded corners and inner padding.
        Column(
            Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(Medidas.radioCampo))
                .background(tinta.superficie)
                .padding(Medidas.aireMedio),
            verticalArrangement = Arrangement.spacedBy(Medidas.aire),
            horizontalAlignment = Alignment.Start,
        ) {
            // Help icon followed by the tab name.
            Row(
                horizontalArrangement = Arrangement.spacedBy(Medidas.airePequeno),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Fixed 20 dp icon in the accent colour.
                Icono(Glifo.AYUDA, tinta.acento, 20.dp)
                // Heading in the title style.
                Text(titulo, style = Tipografia.titulo, color = tinta.textoPrincipal)
            }
            // The hint text from `ContextualHelp`, in secondary colour.
            Text(texto, style = Tipografia.cuerpo, color = tinta.textoSecundario)
            // Its own remembered lambda, with the same effect as `cerrar`.
            Boton(
                texto = "Entendido",
                onClick = remember(onNoVolver, pista) { { onNoVolver(pista) } },
                modifier = Modifier.fillMaxWidth(),
                descripcion = "Entendido: cerrar este aviso para siempre",
            )
        }
    }
}

/**
 * Songs tab body. The search field is always present; sort chips appear only when songs exist;
 * then exactly one of three states: no songs at all, songs but no match for the query, or the
 * filtered list.
 */
@Composable
private fun PestanaDeCanciones(
    state: LibraryUiState,
    buscar: (String) -> Unit,
    ordenar: (SongOrder) -> Unit,
    onAbrir: (String) -> Unit,
    onTocar: (String) -> Unit,
    onOpciones: (SongSummary) -> Unit,
    onCrear: () -> Unit,
) {
    // Theme colours for this tab.
    val tinta = LocalTinta.current
    // Stacks the search field, chips and content with the same spacing as cards.
    Column(
        verticalArrangement = Arrangement.spacedBy(Medidas.entreTarjetas),
    ) {
        // Each keystroke goes straight to `onSongsQueryChange`; `visibleSongs` in the state is
        // what the list below renders.
        Buscador(
            valor = state.songsQuery,
            onValor = buscar,
            marcador = "Buscar una canción por su título",
        )

        // Without any songs there is nothing to sort, so the chips are hidden.
        if (state.hasSongs) {
            // Un chip por criterio; su posición en la lista decide el orden que pide.
            GrupoDeChips(etiqueta = "Ordenar por") {
                // The label order must match the `SongOrder` mapping both here and in the click
                // handler: tapping index 1, "Tonalidad", requests `SongOrder.KEY`.
                listOf("Título", "Tonalidad", "Tempo").forEachIndexed { indice, etiqueta ->
                    val elegido =
                        when (state.songsOrder) {
                            // Chip 0 is selected when the order is by title.
                            SongOrder.TITLE -> indice == 0
                            // Chip 1 is selected when the order is by key.
                            SongOrder.KEY -> indice == 1
                            // This `when` has no `else`, so a new `SongOrder` entry will not
                            // compile until a chip is assigned to it.
                            SongOrder.TEMPO -> indice == 2
                        }
                    // Each chip shows its label and its selection, and asks for its order when
                    // tapped.
                    Chip(
                        texto = etiqueta,
                        seleccionado = elegido,
                        onClick = {
                            ordenar(
                                when (indice) {
                                    // Index 0 asks for title order.
                                    0 -> SongOrder.TITLE
                                    // Index 1 asks for key order; any other index falls to tempo.
                                    1 -> SongOrder.KEY
                                    else -> SongOrder.TEMPO
                                },
                            )
                        },
                    )
                }
            }
        }

        when {
            // Checked first, so a library with no songs shows the creation invitation even when a
            // query is typed.
            !state.hasSongs ->
                Estado(
                    titulo = "Todavía no tienes canciones",
                    detalle = "Una canción es una sucesión de secciones —intro, verso, coro— con sus acordes. Con eso ya se puede tocar, y se puede encadenar en popurrís.",
                    glifo = Glifo.CANCION,
                    accion = "Crear una canción",
                    onAccion = onCrear,
                )
            // Reached only when songs exist. The message quotes the query trimmed, and its action
            // clears the search by sending an empty query.
            state.hasSongsButNoMatches ->
                Estado(
                    titulo = "Ninguna canción coincide",
                    detalle = "No hay ninguna canción cuyo título contenga «${state.songsQuery.trim()}».",
                    glifo = Glifo.BUSCAR,
                    accion = "Borrar la búsqueda",
                    onAccion = { buscar("") },
                )
            else ->
                Column(verticalArrangement = Arrangement.spacedBy(Medidas.entreTarjetas)) {
                    // Con listas largas se indica cuántas se ven de cuántas hay.
                    if (state.visibleSongs.size >= 20) {
                        // The count line appears only with 20 or more visible rows: 25 visible of
                        // 40 reads "25 de 40", while 12 visible shows no line. The medley and
                        // concert tabs show it always.
                        InfoDeLista(state.visibleSongs.size, state.songs.size)
                    }
                    // One row per visible song, with no `key()`, so row state follows list
                    // position.
                    state.visibleSongs.forEach { summary ->
                        FilaDeCancion(
                            summary,
                            { onAbrir(summary.id.value) },
                            { onTocar(summary.id.value) },
                            { onOpciones(summary) },
                        )
                    }
                }
        }
    }
}

/**
 * Línea de recuento sobre la lista: el total si se ven todas, si no «visibles de total».
 */
@Composable
private fun InfoDeLista(
    visibles: Int,
    total: Int,
) {
    // Shows "N en total" when nothing is filtered out, otherwise "visible de total": (5, 5) gives
    // "5 en total" and (3, 8) gives "3 de 8".
    Text(
        text = if (visibles == total) "$total en total" else "$visibles de $total",
        color = LocalTinta.current.textoSecundario,
        maxLines = 1,
        style = Tipografia.secundario,
    )
}

// One song row: title, details, section bars, badges and action buttons.
@Composable
private fun FilaDeCancion(
  cancion: SongSummary,
  onAbrir: () -> Unit,
  onTocar: () -> Unit,
  onOpciones: () -> Unit,
) {
  // Theme colours for the row.
  val tinta: Tinta = LocalTinta.current
  // The row and its divider stacked vertically.
  Column(
    modifier = Modifier.fillMaxWidth(),
  ) {
    // The whole row opens the song. Its semantics set a button role and a description from
    // `descripcionDeCancion`; the minimum height is 64 dp.
    Row(
      modifier = Modifier
        .fillMaxWidth()
        .heightIn(min = 64.dp)
        .clip(RoundedCornerShape(Medidas.radioCampo))
        .clickable(onClick = onAbrir)
        .semantics {
          // Declares the row as a button, since the click comes from a modifier.
          role = Role.Button
          // A full spoken summary for the row: title, section count, tempo, section labels and
          // draft state.
          contentDescription = descripcionDeCancion(cancion)
        }
        .padding(horizontal = Medidas.airePequeno, vertical = Medidas.airePequeno),
      horizontalArrangement = Arrangement.spacedBy(Medidas.airePequeno),
      verticalAlignment = Alignment.CenterVertically,
    ) {
      // A song with no section kinds gets no colour bar, and the text column starts at the edge.
      if (cancion.sectionKinds.isNotEmpty()) {
        // A 6 dp wide bar with rounded ends, at least 44 dp tall.
        Column(
          modifier = Modifier
            .width(6.dp)
            .heightIn(min = 44.dp)
            .clip(RoundedCornerShape(Medidas.radioPildora)),
          verticalArrangement = Arrangement.spacedBy(2.dp),
        ) {
          // At most six segments, each with equal weight: three kinds split the bar into thirds,
          // and ten kinds show only the first six colours.
          cancion.sectionKinds.take(6).forEach { kind ->
            Box(
              modifier = Modifier
                .fillMaxWidth()
                .weight(1f)
                .background(colorDeSeccion(kind)),
            )
          }
        }
      }

      // Takes the width left between the colour bar and the action keys.
      Column(
        modifier = Modifier.weight(1f),
        verticalArrangement = Arrangement.spacedBy(2.dp),
      ) {
        // The song title on one line, ellipsized.
        Text(
          text = cancion.title,
          style = Tipografia.titulo,
          color = tinta.textoPrincipal,
          maxLines = 1,
          overflow = TextOverflow.Ellipsis,
        )
        // The details line with the key and draft pills beside it.
        Row(
          horizontalArrangement = Arrangement.spacedBy(Medidas.airePequeno),
          verticalAlignment = Alignment.CenterVertically,
        ) {
          // The weight lets this text shrink and ellipsize first, so the key and draft pills keep
          // their full width.
          Text(
            text = datosDeCancion(cancion),
            modifier = Modifier.weight(1f),
            style = Tipografia.secundario,
            color = tinta.textoSecundario,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
          )
          // The key pill appears only when the song has a base key.
          cancion.baseKey?.let { tono -> PastillaDeTono(tono) }
          // Songs that are not executable are marked as drafts; the same flag hides "Tocar".
          if (!cancion.isExecutable) {
            // The draft pill uses the draft tone.
            PastillaDeEstado(texto = "Borrador", estado = TonoDeEstado.BORRADOR)
          }
        }
      }

      // Action keys at the row's end.
      Row(
        horizontalArrangement = Arrangement.spacedBy(Medidas.aire),
        verticalAlignment = Alignment.CenterVertically,
      ) {
        // Play is offered only for executable songs; draft rows keep only the options key.
        if (cancion.isExecutable) {
          // Compact play button, labelled for screen readers with the song title.
          Boton(
            texto = "Tocar",
            glifo = Glifo.PLAY,
            onClick = onTocar,
            descripcion = "Entrar en directo con ${cancion.title}",
            compacto = true,
          )
        }
        // The three-dot key opens the options sheet for this song.
        TeclaDeIcono(
          glifo = Glifo.PUNTOS,
          descripcion = "Opciones de ${cancion.title}",
          onClick = onOpciones,
        )
      }
    }
    // Divider drawn under each row, inside the row's column.
    Filo()
  }
}

// InfoDeLista and FilaDePopurri are declared elsewhere in this file.

/**
 * La pestaña «Popurrís» de la biblioteca: buscador, orden y la lista, o el estado vacío o sin
 * coincidencias.
 */
@Composable
private fun PestanaDePopurris(
    state: LibraryUiState,
    buscar: (String) -> Unit,
    ordenar: (MedleyOrder) -> Unit,
    onAbrir: (String) -> Unit,
    onTocar: (String) -> Unit,
    onOpciones: (MedleySummary) -> Unit,
    onCrear: () -> Unit,
) {
    // Theme colours for this tab.
    val tinta = LocalTinta.current
    // The filtered medley list, read once and used for both the count and the rows.
    val visibles = state.visibleMedleys

    // Same layout as the songs tab: search, optional chips, then one of three states.
    Column(verticalArrangement = Arrangement.spacedBy(Medidas.entreTarjetas)) {
        // Search field for medleys; each change goes back through `buscar`.
        Buscador(
            valor = state.medleysQuery,
            onValor = buscar,
            marcador = "Buscar un popurr\u00ed por su t\u00edtulo",
        )

        // Chips are hidden when there are no medleys.
        if (state.hasMedleys) {
            // Two sort chips, by title and by state.
            GrupoDeChips("Ordenar por") {
                // Two chips, in the same order as the `MedleyOrder` mapping; anything but index 0
                // requests `STATE`.
                listOf("T\u00edtulo", "Estado").forEachIndexed { indice, etiqueta ->
                    // El primer chip ordena por título y el segundo por estado.
                    val seleccionado = when (state.medleysOrder) {
                        // Chip 0 is selected for title order.
                        MedleyOrder.TITLE -> indice == 0
                        // This `when` has no `else`, so a new `MedleyOrder` entry must be given a
                        // chip before this compiles.
                        MedleyOrder.STATE -> indice == 1
                    }
                    // Remembered per chip position and `ordenar`, so the lambda is not rebuilt on
                    // every recomposition.
                    val alPulsar = remember(ordenar, indice) {
                        { ordenar(if (indice == 0) MedleyOrder.TITLE else MedleyOrder.STATE) }
                    }
                    // Chip built from its label, selection and remembered handler.
                    Chip(etiqueta, seleccionado, alPulsar)
                }
            }
        }

        when {
            // Checked before the no-match case, so an empty library never shows the search
            // message.
            !state.hasMedleys -> Estado(
                titulo = "Todav\u00eda no tienes popurr\u00eds",
                detalle = "Un popurr\u00ed encadena trozos de tus canciones y se toca de una vez, sin parar entre una y otra.",
                glifo = Glifo.POPURRI,
                accion = "Crear popurr\u00ed",
                onAccion = onCrear,
            )

            // Medleys exist but none matches the query.
            state.hasMedleysButNoMatches -> {
                // Clears the search by sending an empty query.
                val limpiar = remember(buscar) { { buscar("") } }
                // Quotes the trimmed query and offers to clear it.
                Estado(
                    titulo = "Ning\u00fan popurr\u00ed coincide",
                    detalle = "No hay ning\u00fan popurr\u00ed cuyo t\u00edtulo contenga \u00ab${state.medleysQuery.trim()}\u00bb.",
                    glifo = Glifo.BUSCAR,
                    accion = "Borrar la b\u00fasqueda",
                    onAccion = limpiar,
                )
            }

            else -> {
                // Unlike the songs tab, the count line here appears for any list length, even one
                // item.
                InfoDeLista(visibles.size, state.medleys.size)
                // One row per visible medley.
                visibles.forEach { summary ->
                    val abrirFila = remember(onAbrir, summary) { { onAbrir(summary.id.value) } }
                    // Play lambda for this row, rebuilt only when the summary or callback changes.
                    val tocarFila = remember(onTocar, summary) { { onTocar(summary.id.value) } }
                    // Options lambda, passing the whole summary on to the screen.
                    val opcionesFila = remember(onOpciones, summary) { { onOpciones(summary) } }
                    // Row built with the three remembered lambdas.
                    FilaDePopurri(summary, abrirFila, tocarFila, opcionesFila)
                }
            }
        }
    }
}

/**
 * Fila de un popurrí: ficha con el nombre, la tira de estado de sus eslabones y la cadena del
 * popurrí (con la pastilla «Borrador» si no es ejecutable); al lado, «Tocar» (solo si es
 * ejecutable) y los tres puntos, que abren las opciones. Pulsar la ficha la abre.
 */
@Composable
private fun FilaDePopurri(
    summary: MedleySummary,
    onAbrir: () -> Unit,
    onTocar: () -> Unit,
    onOpciones: () -> Unit,
) {
    // Theme colours for the row.
    val tinta = LocalTinta.current
    // The card's spoken description reuses the same chain text that is shown under the title.
    val descripcion = "Popurrí ${summary.title}: ${cadenaDePopurri(summary)}"
    // The whole card opens the medley.
    Tarjeta(
        onClick = onAbrir,
        descripcion = descripcion,
        relleno = PaddingValues(
            start = Medidas.aireMedio,
            top = Medidas.aire,
            end = Medidas.aireMini,
            bottom = Medidas.aire,
        ),
    ) {
        // Text column and action keys side by side.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(Medidas.airePequeno),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Takes the width left by the action keys.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(Medidas.airePequeno),
            ) {
                // Nombre en grande, en una sola línea.
                Text(
                    text = summary.title,
                    color = tinta.textoPrincipal,
                    style = Tipografia.titulo,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                // One flag per source, true where the source is present: sources [a, null, b]
                // become [true, false, true].
                TiraDeEslabones(
                    resueltos = summary.sources.map { it != null },
                )
                // The chain text with the draft pill after it.
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(Medidas.airePequeno),
                ) {
                    // `fill = false` lets the chain text shrink and ellipsize without stretching,
                    // so the draft pill stays right after it.
                    Text(
                        text = cadenaDePopurri(summary),
                        modifier = Modifier.weight(1f, fill = false),
                        color = tinta.textoSecundario,
                        style = Tipografia.secundario,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                    // The draft pill shows only for non-executable medleys.
                    if (!summary.isExecutable) {
                        // Same pill and tone as song drafts.
                        PastillaDeEstado(texto = "Borrador", estado = TonoDeEstado.BORRADOR)
                    }
                }
            }
            // Action keys at the end of the row.
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(Medidas.aire),
            ) {
                // Play appears only when the medley can be played, using the primary button style.
                if (summary.isExecutable) {
                    // Primary play button, labelled with the medley title.
                    Boton(
                        texto = "Tocar",
                        onClick = onTocar,
                        descripcion = "Entrar en directo con ${summary.title}",
                        glifo = Glifo.PLAY,
                        jerarquia = JerarquiaDeBoton.PRINCIPAL,
                    )
                }
                // Puntitos: acciones sobre el popurrí.
                TeclaDeIcono(
                    glifo = Glifo.PUNTOS,
                    descripcion = "Opciones de ${summary.title}",
                    onClick = onOpciones,
                )
            }
        }
    }
}

// ── Pestaña: Conciertos ──────────────────────────────────────────────────────

@Composable
private fun PestanaDeConciertos(
    state: LibraryUiState,
    buscar: (String) -> Unit,
    ordenar: (EventOrder) -> Unit,
    onAbrir: (String) -> Unit,
    onTocar: (String) -> Unit,
    onOpciones: (EventSummary) -> Unit,
    onCrear: () -> Unit,
) {
    // Los conciertos que se pintan, ya filtrados por la búsqueda.
    val visibles = state.visibleEvents
    // Same three-state layout as the other tabs, over `visibleEvents`.
    Column(verticalArrangement = Arrangement.spacedBy(Medidas.entreTarjetas)) {
        // La búsqueda va siempre; el orden solo si hay conciertos.
        Buscador(
            valor = state.eventsQuery,
            onValor = buscar,
            marcador = "Buscar un concierto por su título",
        )
        // Sort chips only when concerts exist.
        if (state.hasEvents) {
            // Two chips for concert order: title and state.
            GrupoDeChips(etiqueta = "Ordenar por") {
                // Label order must match the `EventOrder` mapping below.
                val criterios = listOf("Título", "Estado")
                // One chip per label, its index deciding the order it requests.
                criterios.forEachIndexed { i, etiqueta ->
                    val seleccionado = when (state.eventsOrder) {
                        // Chip 0 is selected for title order.
                        EventOrder.TITLE -> i == 0
                        // This `when` has no `else`, so a new `EventOrder` entry must be mapped to
                        // a chip before this compiles.
                        EventOrder.STATE -> i == 1
                    }
                    // Any index other than 0 requests state order.
                    val alCambiar = remember(ordenar, i) {
                        { ordenar(if (i == 0) EventOrder.TITLE else EventOrder.STATE) }
                    }
                    // Chip built from its label, selection and remembered handler.
                    Chip(texto = etiqueta, seleccionado = seleccionado, onClick = alCambiar)
                }
            }
        }
        when {
            // Vacío REAL de la biblioteca: ninguna búsqueda puede revelar lo que no existe.
            !state.hasEvents -> Estado(
                titulo = "Todavía no tienes conciertos",
                detalle = "Un concierto es el orden en que vas a tocar tus canciones y popurrís. " +
                    "Es lo único que entra en directo: desde aquí se toca.",
                glifo = Glifo.CONCIERTO,
                accion = "Crear un concierto",
                onAccion = onCrear,
            )
            // Hay conciertos pero ninguno coincide con la búsqueda: estado explicado, con el
            // remedio de borrar la búsqueda.
            state.hasEventsButNoMatches -> Estado(
                titulo = "Ningún concierto coincide",
                detalle = "No hay ningún concierto cuyo título contenga «" +
                    state.eventsQuery.trim() + "».",
                glifo = Glifo.BUSCAR,
                accion = "Borrar la búsqueda",
                onAccion = remember(buscar) { { buscar("") } },
            )
            else -> {
                // El ALCANCE, a la vista: cuántos se pintan sobre el total.
                InfoDeLista(visibles.size, state.events.size)
                // The `remember` calls inside this loop are positional, as in the medley tab, so
                // each is keyed on its summary.
                for (resumen in visibles) {
                    // Open lambda for this concert.
                    val alAbrir = remember(onAbrir, resumen) { { onAbrir(resumen.id.value) } }
                    // Play lambda for this concert.
                    val alTocar = remember(onTocar, resumen) { { onTocar(resumen.id.value) } }
                    // Options lambda, passing the concert summary on.
                    val alOpciones = remember(onOpciones, resumen) { { onOpciones(resumen) } }
                    // Row built from the remembered lambdas.
                    FilaDeConcierto(
                        concierto = resumen,
                        onAbrir = alAbrir,
                        onTocar = alTocar,
                        onOpciones = alOpciones,
                    )
                }
            }
        }
    }
}

/**
 * Unlike the medley card, this `Tarjeta` gets no click. Only the text column opens the concert,
 * which keeps "Tocar" and the options key as separate touch targets.
 */
@Composable
private fun FilaDeConcierto(
    concierto: EventSummary,
    onAbrir: () -> Unit,
    onTocar: () -> Unit,
    onOpciones: () -> Unit
) {
    // Theme colours for the concert row.
    val tinta = LocalTinta.current

    // Card with uniform padding.
    Tarjeta(relleno = PaddingValues(Medidas.aireMedio)) {
        // Clickable info column beside the action keys.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(Medidas.airePequeno),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The click and the semantics sit on this column alone.
            Column(
                modifier = Modifier
                    .weight(1f)
                    .clip(RoundedCornerShape(Medidas.radioCampo))
                    .clickable(onClick = onAbrir)
                    .clearAndSetSemantics {
                        // `clearAndSetSemantics` replaces the title, chain and warning texts with
                        // one spoken summary.
                        contentDescription = descripcionDeConcierto(concierto)
                        // Declares the column as a button, since the click is a modifier.
                        role = Role.Button
                    },
                verticalArrangement = Arrangement.spacedBy(Medidas.airePequeno),
                horizontalAlignment = Alignment.Start
            ) {
                // Concert title on one line, ellipsized.
                Text(
                    text = concierto.title,
                    style = Tipografia.titulo,
                    color = tinta.textoPrincipal,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
                // One flag per item, true where the item is present, as in the medley strip.
                TiraDeEslabones(
                    resueltos = concierto.items.map { it != null }
                )
                // Allows two lines, since the date, count and chain are joined into one string.
                Text(
                    text = datosDeConcierto(concierto),
                    style = Tipografia.secundario,
                    color = tinta.textoSecundario,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis
                )
                // Non-executable concerts get a written warning instead of a pill.
                if (!concierto.isExecutable) {
                    // Inline warning in the draft tone.
                    AvisoEnLinea(
                        texto = "Le falta contenido para poder tocarse.",
                        tono = TonoDeEstado.BORRADOR
                    )
                }
            }
            // Action keys at the end of the row.
            Row(
                horizontalArrangement = Arrangement.spacedBy(Medidas.aire),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // "Tocar" appears only for executable concerts.
                if (concierto.isExecutable) {
                    // Primary play button, labelled with the concert title.
                    Boton(
                        texto = "Tocar",
                        onClick = onTocar,
                        glifo = Glifo.PLAY,
                        jerarquia = JerarquiaDeBoton.PRINCIPAL,
                        descripcion = "Entrar en directo con ${concierto.title}"
                    )
                }
                // Opens the options sheet for this concert.
                TeclaDeIcono(
                    glifo = Glifo.PUNTOS,
                    descripcion = "Opciones de ${concierto.title}",
                    onClick = onOpciones
                )
            }
        }
    }
}

/**
 * Builds the header subtitle from `home.counts`. Zero counts are skipped and singular or plural is
 * chosen per count: 3 songs, 1 medley and 0 concerts give "3 canciones · 1 popurrí".
 */
private fun cuandoHablabaElRepertorio(ui: LibraryUiState): String {
    // Loading takes precedence over any counts.
    if (ui.isLoading) return "Leyendo…"
    // `isEmpty` is checked before the counts are read.
    if (ui.isEmpty) return "Todavía vacío"
    // Only non-zero counts are added, in the order songs, medleys, concerts.
    val partes = mutableListOf<String>()
    // The header is built from these counts, not from the list sizes.
    val conteos = ui.home.counts
    // Songs part: "1 canción" or "N canciones".
    if (conteos.songs > 0) {
        partes += if (conteos.songs == 1) "1 canción" else "${conteos.songs} canciones"
    }
    // Medleys part, with the same singular and plural rule.
    if (conteos.medleys > 0) {
        partes += if (conteos.medleys == 1) "1 popurrí" else "${conteos.medleys} popurrís"
    }
    // Concerts part, with the same rule.
    if (conteos.events > 0) {
        partes += if (conteos.events == 1) "1 concierto" else "${conteos.events} conciertos"
    }
    // The parts are joined with a middle dot.
    val resumen = partes.joinToString(" · ")
    // If every count is zero while `isEmpty` is false, this fallback still shows "Todavía vacío"
    // instead of a blank line.
    return if (resumen.isBlank()) "Todavía vacío" else resumen
}

// Summary texts for the song, medley and concert entries of the library screen.

private fun datosDeCancion(cancion: SongSummary): String =
    buildList {
        // The section count is always first, with singular for 1: 4 sections and a tempo of 120
        // give "4 secciones · 120 BPM".
        add(if (cancion.sectionCount == 1) "1 sección" else "${cancion.sectionCount} secciones")
        // `toInt()` drops any fractional part of the tempo, so 120.7 would show as 120.
        cancion.baseTempo?.let { add("${it.toInt()} BPM") }
        // Without a tempo the second part reads "sin tempo", so the line always has two parts.
        if (cancion.baseTempo == null) add("sin tempo")
    }.joinToString(" · ")

/**
 * Spoken description for a song row, built around the same `datosDeCancion` text shown on screen.
 */
private fun descripcionDeCancion(cancion: SongSummary): String {
    // Every section label is read out here, while the visual bar shows at most six colours.
    val secciones = if (cancion.sectionKinds.isEmpty()) "" else
        ", secciones: ${cancion.sectionKinds.joinToString(", ") { it.defaultLabel }}"
    // Drafts get a trailing ", borrador"; executable songs get nothing.
    val borrador = if (cancion.isExecutable) "" else ", borrador"
    // Joins the title, details, sections and draft marker.
    return "Canción ${cancion.title}, ${datosDeCancion(cancion)}$secciones$borrador"
}

/**
 * With no sources, falls back to the segment count: 1 gives "1 pieza, todavía sin contenido" and 3
 * gives "3 piezas, …". Otherwise the chain comes from `chainLabel`.
 */
private fun cadenaDePopurri(popurri: MedleySummary): String =
    if (popurri.sources.isEmpty())
        /**
         * Singular form when there is exactly one segment.
         */
        if (popurri.segmentCount == 1) "1 pieza, todavía sin contenido"
        else "${popurri.segmentCount} piezas, todavía sin contenido"
    else
        chainLabel(popurri.sources)

/**
 * Joins the date when present, the item count and the chain. Three items with a date read "<date>
 * · 3 temas · <chain>"; zero items read "0 temas · todavía sin temas".
 */
private fun datosDeConcierto(concierto: EventSummary): String =
    buildList {
        // Undated concerts simply skip this part.
        concierto.date?.let(::add)
        // The count uses `itemCount`, while the chain and the empty message use `items` and
        // `itemCount` independently.
        add(if (concierto.itemCount == 1) "1 tema" else "${concierto.itemCount} temas")
        // `chainLabel` is called only when the item list is non-empty.
        concierto.items.takeIf { it.isNotEmpty() }?.let { chainLabel(it) }?.let(::add)
        // The empty note is added after "0 temas".
        if (concierto.itemCount == 0) add("todavía sin temas")
    }.joinToString(" · ")

/**
 * Spoken description for a concert. Null items are read as "No disponible", so a missing item
 * still takes its place in the list.
 */
private fun descripcionDeConcierto(concierto: EventSummary): String {
    // An empty item list reads "sin temas".
    val temas = if (concierto.items.isEmpty()) "sin temas"
    else "temas: ${concierto.items.joinToString(", ") { it ?: "No disponible" }}"
    // Drafts get a trailing ", borrador".
    val borrador = if (concierto.isExecutable) "" else ", borrador"
    // The date is followed by ", " only when present, so undated concerts have no gap in the
    // sentence.
    val fecha = concierto.date?.let { "$it, " }.orEmpty()
    // Joins the title, date, items and draft marker.
    return "Concierto ${concierto.title}, $fecha$temas$borrador"
}
