package dev.selvadex.feature.library

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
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
import androidx.compose.ui.text.style.TextOverflow
import androidx.lifecycle.compose.collectAsStateWithLifecycle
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
import dev.selvadex.ui.AireFinal
import dev.selvadex.ui.Aviso
import dev.selvadex.ui.Cargando
import dev.selvadex.ui.Confirmacion
import dev.selvadex.ui.ControlSegmentado
import dev.selvadex.ui.Glifo
import dev.selvadex.ui.HojaDeOpciones
import dev.selvadex.ui.Icono
import dev.selvadex.ui.LocalTinta
import dev.selvadex.ui.Medidas
import dev.selvadex.ui.OpcionDeHoja
import dev.selvadex.ui.TeclaDeIcono
import dev.selvadex.ui.Tipografia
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
    val tinta = LocalTinta.current
    val state by viewModel.state.collectAsStateWithLifecycle()
    // Re-keyed on pestanaInicial, so a new starting tab from the caller replaces whatever tab the
    // user picked. The clamp keeps the index inside the three PESTANAS, so 5 opens Conciertos and
    // -1 opens Canciones.
    var pestana by remember(pestanaInicial) { mutableStateOf(pestanaInicial.coerceIn(0, 2)) }
    // Holds the kind of item being created, using the tab indices (0 song, 1 medley, 2 concert).
    // Null means no form is open.
    var tipoCreacion by remember { mutableStateOf<Int?>(null) }
    // First, generic delete confirmation for any row. Songs get a second, impact-aware step
    // through state.borradoDeCancion.
    var pedirBorrado by remember { mutableStateOf<Borrador?>(null) }
    var opcionesDeFila by remember { mutableStateOf<OpcionesDeFila?>(null) }
    var ayudaAbierta by remember { mutableStateOf(false) }

    // Keyed on Unit, so this runs once each time the screen enters composition, not on every
    // recomposition or tab change.
    LaunchedEffect(Unit) { viewModel.refresh(false) }

    Column(modifier.fillMaxSize()) {
        // Cabecera: el título, «cuándo hablaba», y la entrada para crear
        // según la pestaña donde estés.
        Row(
            Modifier
                .fillMaxWidth()
                .padding(horizontal = Medidas.margen)
                .padding(top = Medidas.airePequeno, bottom = Medidas.aire)
                .halo(intensidad = 1.1f)
                .padding(horizontal = Medidas.airePequeno, vertical = Medidas.aireMini),
            horizontalArrangement = Arrangement.spacedBy(Medidas.aire),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(Modifier.weight(1f)) {
                Text("Tu música", style = Tipografia.pantalla, color = tinta.textoPrincipal, maxLines = 1, overflow = TextOverflow.Ellipsis)
                Text(cuandoHablabaElRepertorio(state), style = Tipografia.secundario, color = tinta.textoSecundario, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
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
                        // clearAndSetSemantics drops the icon's own semantics, so this description
                        // is all a screen reader announces. It follows the current tab, matching
                        // what the click creates.
                        contentDescription = when (pestana) {
                            0 -> "Crear una canción"
                            1 -> "Crear un popurrí"
                            else -> "Crear un concierto"
                        }
                        role = Role.Button
                    },
                contentAlignment = Alignment.Center,
            ) { Icono(Glifo.MAS, tinta.sobreAcento, Medidas.icono) }
        }

        Column(
            Modifier
                .weight(1f)
                .fillMaxWidth()
                .entrada()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = Medidas.margen),
            verticalArrangement = Arrangement.spacedBy(Medidas.entreTarjetas),
        ) {
            // The selected index is shared with the «+» button, the hint and the tab body below.
            // It must stay in 0..2 and in the same order as PESTANAS.
            ControlSegmentado(
                PESTANAS, pestana, { pestana = it },
                descripcion = {
                    when (it) {
                        0 -> "Canciones: tu repertorio de temas"
                        1 -> "Popurrís: canciones encadenadas"
                        else -> "Conciertos: el orden en que vas a tocar"
                    }
                },
            )

            // Handled failure shows a passive, dismissible notice.
            state.message?.let { Aviso(it, evento = state.isError) { viewModel.clearMessage() } }

            // La ayuda nombra la pestaña donde estás; lo que se oculta queda
            // oculto para siempre.
            AyudaDeLaPestana(
                pestaña = pestana,
                ayudaEncendida = state.helpEnabled,
                ocultas = state.dismissedHints,
                abierta = ayudaAbierta,
                alAbrir = { ayudaAbierta = true },
                alOcultar = { viewModel.dismissHintForever(it) },
            )

            // While loading, no tab body is shown. The segmented control, notice and hint above
            // still are.
            if (state.isLoading) Cargando("Leyendo tu repertorio")
            else when (pestana) {
                // Row menus carry the raw id string and title. Typed ids are only built when a
                // delete is confirmed.
                0 -> PestanaDeCanciones(
                    state = state,
                    onQuery = viewModel::onSongsQueryChange,
                    onOrder = viewModel::setSongsOrder,
                    onAbrir = onAbrirCancion,
                    onTocar = onTocarCancion,
                    onMenu = { opcionesDeFila = OpcionesDeFila.Cancion(it.id.value, it.title) },
                    alCrear = { tipoCreacion = 0 },
                )
                1 -> PestanaDePopurris(
                    state = state,
                    onQuery = viewModel::onMedleysQueryChange,
                    onOrder = viewModel::setMedleysOrder,
                    onAbrir = onAbrirPopurri,
                    onTocar = onTocarPopurri,
                    onMenu = { opcionesDeFila = OpcionesDeFila.Popurri(it.id.value, it.title) },
                    alCrear = { tipoCreacion = 1 },
                )
                else -> PestanaDeConciertos(state, viewModel::onEventsQueryChange, viewModel::setEventsOrder, onAbrirConcierto, onTocarConcierto, { opcionesDeFila = OpcionesDeFila.Concierto(it.id.value, it.title) }, { tipoCreacion = 2 })
            }

            AireFinal()
        }
    }

    // ── Creación: una forma, tres vectores de entrada ────────────────────
    when (tipoCreacion) {
        // Each crear* call gets a setter for tipoCreacion, so the creation step itself can close
        // or change the open form. A null tipoCreacion matches no branch and shows nothing.
        0 -> FormularioDeCancion(
            alCancelar = { tipoCreacion = null },
            alConfirmar = { titulo, seccion, bpm, compas, primero, segundo, tono ->
                crearCancion(viewModel, onAbrirCancion, { tipoCreacion = it }, titulo, seccion, bpm, compas, primero, segundo, tono)
            },
        )
        1 -> FormularioDeTitulo(
            titulo = "Nuevo popurrí",
            placeholder = "Nombre del popurrí",
            nota = "Se crea vacío: después le añades los trozos de tus canciones.",
            etiquetaConfirmar = "Popurrí",
            alCancelar = { tipoCreacion = null },
            alConfirmar = { crearPopurri(viewModel, onAbrirPopurri, { tipoCreacion = it }, it) },
        )
        2 -> FormularioDeConcierto(
            alCancelar = { tipoCreacion = null },
            alConfirmar = { nombre, lugar -> crearConcierto(viewModel, onAbrirConcierto, { tipoCreacion = it }, nombre, lugar) },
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
        // The third argument to avisoDeBorradoDeCancion is true when the impact marks the song as
        // used or lists unresolved medleys. A null impact counts as false. While calculando is
        // set, the dialog text is fixed and confirming only cancels.
        Confirmacion(
            pregunta = if (borrado.calculando) "¿Eliminar la canción?" else aviso.titulo,
            detalle = if (borrado.calculando) "Comprobando dónde se usa «${borrado.titulo}»…" else aviso.detalle,
            etiquetaConfirmar = if (borrado.calculando) "Espera" else aviso.etiquetaDeConfirmacion,
            alConfirmar = {
                if (!borrado.calculando && aviso.permiteBorrar) {
                    viewModel.confirmarBorradoDeCancion(aviso.quitaDePopurris)
                } else {
                    viewModel.cancelarBorradoDeCancion()
                }
            },
            alCancelar = { viewModel.cancelarBorradoDeCancion() },
            peligroso = !borrado.calculando && aviso.esPeligroso,
        )
    }

    // For a song, confirming here does not delete. It asks the view model to work out the impact,
    // which brings up the second dialog above. Medleys and concerts are deleted straight away.
    // Either way this dialog closes.
    pedirBorrado?.let { objetivo ->
        val titulo = objetivo.titulo
        Confirmacion(
            pregunta = "¿Eliminar ${objetivo.articulo}?",
            detalle = "Se elimina «$titulo» de este dispositivo. No se puede deshacer.",
            etiquetaConfirmar = "Eliminar",
            alConfirmar = {
                when (objetivo) {
                    is Borrador.Cancion -> viewModel.pedirBorradoDeCancion(SongId(objetivo.id), objetivo.titulo)
                    is Borrador.Popurri -> viewModel.deleteMedley(MedleyId(objetivo.id))
                    is Borrador.Concierto -> viewModel.deleteEvent(EventId(objetivo.id))
                }
                pedirBorrado = null
            },
            alCancelar = { pedirBorrado = null },
        )
    }

    // The sheet always offers Abrir and Eliminar. Exportar appears between them only when
    // onExportar is given. Every option clears opcionesDeFila, so the sheet closes after any
    // choice.
    opcionesDeFila?.let { fila ->
        val opciones = buildList {
            add(
                OpcionDeHoja("Abrir", Glifo.CHEVRON_DERECHA, {
                    when (fila) {
                        is OpcionesDeFila.Cancion -> onAbrirCancion(fila.id)
                        is OpcionesDeFila.Popurri -> onAbrirPopurri(fila.id)
                        is OpcionesDeFila.Concierto -> onAbrirConcierto(fila.id)
                    }
                    opcionesDeFila = null
                }),
            )
            onExportar?.let { exportar ->
                add(
                    OpcionDeHoja("Exportar", Glifo.COPIAR, {
                        when (fila) {
                            is OpcionesDeFila.Cancion -> exportar(ObyRootKind.SONG, fila.id)
                            is OpcionesDeFila.Popurri -> exportar(ObyRootKind.MEDLEY, fila.id)
                            is OpcionesDeFila.Concierto -> exportar(ObyRootKind.CONCERT, fila.id)
                        }
                        opcionesDeFila = null
                    }),
                )
            }
            add(
                OpcionDeHoja("Eliminar", Glifo.BORRAR, {
                    // Eliminar only moves the row into pedirBorrado. Nothing is deleted until that
                    // confirmation is accepted.
                    pedirBorrado = when (fila) {
                        is OpcionesDeFila.Cancion -> Borrador.Cancion(fila.id, fila.titulo)
                        is OpcionesDeFila.Popurri -> Borrador.Popurri(fila.id, fila.titulo)
                        is OpcionesDeFila.Concierto -> Borrador.Concierto(fila.id, fila.titulo)
                    }
                    opcionesDeFila = null
                }, true),
            )
        }
        HojaDeOpciones(titulo = fila.titulo, opciones = opciones, alCerrar = { opcionesDeFila = null }, subtitulo = fila.detalle)
    }
}

// ── Presentación ────────────────────────────────────────────────────────────

/**
 * La línea «cuándo hablaba» de la cabecera, nombrada por el alias si lo hay.
 * Si aún no hay repertorio, lo dice.
 */
private fun cuandoHablabaElRepertorio(state: LibraryUiState): String {
    // A blank display name counts as no alias.
    val alias = state.identity?.displayName?.takeIf { it.isNotBlank() }
    val encendido = state.hablabaEnMillis
    // A live hablabaEnMillis wins over fechaEfimera. The long date is used only when the first is
    // null.
    val cuando = encendido?.let { "hoy ${horaLocal(it)}" }
        ?: state.fechaEfimera?.let { "la última vez: ${fechaLarga(it)}" }
    // With an alias and a time this gives "<alias>, cuando hablaba · hoy <hora>". With neither,
    // the header falls back to the empty-repertoire invitation.
    return when {
        alias != null && cuando != null -> "$alias, cuando hablaba · $cuando"
        alias != null -> "$alias, cuando hablaba"
        cuando != null -> "Cuando hablaba · $cuando"
        else -> "Tu repertorio está vacío: añade una canción para empezar"
    }
}

/**
 * One variant per tab, so the sheet can route Abrir, Exportar and Eliminar to the matching kind of
 * item and ObyRootKind.
 */
private sealed interface OpcionesDeFila {
    val id: String; val titulo: String; val detalle: String?
    data class Cancion(override val id: String, override val titulo: String, override val detalle: String? = null) : OpcionesDeFila
    data class Popurri(override val id: String, override val titulo: String, override val detalle: String? = null) : OpcionesDeFila
    data class Concierto(override val id: String, override val titulo: String, override val detalle: String? = null) : OpcionesDeFila
}

/** Acting CTA + search/order + list — the complete job of the Canciones tab. */
@Composable
private fun PestanaDeCanciones(
    state: LibraryUiState,
    onQuery: (String) -> Unit,
    onOrder: (SongOrder) -> Unit,
    onAbrir: (String) -> Unit,
    onTocar: (String) -> Unit,
    onMenu: (SongSummary) -> Unit,
    alCrear: () -> Unit,
) {
    // La pestaña vacía invita a crear la primera canción, con la misma
    // acción que el «+» de la cabecera.
    if (state.songs.isEmpty() && state.songsQuery.isEmpty()) {
        // The empty state appears only when there is no query. A search with no matches keeps the
        // search box visible, so the user can change or clear the term.
        EstadoVacio(
            titulo = "Aún no hay canciones en tu baúl",
            cuerpo = "Cada tema tuyo es una hoja serigrafiada con tiradas limitadas. Añade el primero y empieza a llenar el tablón.",
            etiquetaAccion = "Añadir canción",
            alAccion = alCrear,
        )
        return
    }
    BusquedaYOrden(
        consulta = state.songsQuery, etiqueta = "Buscar una canción por su título",
        alCambiar = onQuery, orden = state.songsOrder,
        opciones = listOf(SongOrder.RECENTLY_PLAYED to "Últimas tocadas", SongOrder.RECENTLY_OPENED to "Últimas abiertas", SongOrder.BPM to "BPM", SongOrder.KEY to "Tono", SongOrder.TIME_SIGNATURE to "Compás"),
        alCambiarOrden = onOrder, nombreDelOrden = { it.name.descripcion() },
    )
    // The list is empty here only because the query matched nothing, since the no-query case
    // returned above.
    if (state.songs.isEmpty()) {
        Cinta("Ninguna coincide con «${state.songsQuery}» · prueba otro término", null, false)
    }
    // Cards enter with a staggered delay of 48 per position, so the fourth card (indice 3) waits
    // 144. A bpm of 0 or less, or a missing key or time signature, leaves that attribute out.
    state.songs.forEachIndexed { indice, song ->
        CSTarjeta(
            titulo = song.title,
            subtitulo = song.detalles(),
            descripcion = song.descripcionAccesible(),
            principal = { onAbrir(song.id.value) },
            alTocar = { onTocar(song.id.value) },
            alMantener = { onMenu(song) },
            retraso = indice * 48,
            atributos = listOfNotNull(
                song.bpm.takeIf { it > 0 }?.let { "$it BPM" },
                song.musicalKey?.cifrado?.let { deClave(it) },
                song.timeSignature?.let { "$it" },
            ),
            contenido = song.rolesPresentes.takeIf { it.isNotEmpty() }?.let { roles ->
                @Composable { FilaDeSecciones(roles) }
            },
        )
    }
}

/**
 * Acting CTA + search/order + list of orderable combinations — the complete job
 * of the Popurrís tab.
 */
@Composable
private fun PestanaDePopurris(
    state: LibraryUiState,
    onQuery: (String) -> Unit,
    onOrder: (MedleyOrder) -> Unit,
    onAbrir: (String) -> Unit,
    onTocar: (String) -> Unit,
    onMenu: (MedleySummary) -> Unit,
    alCrear: () -> Unit,
) {
    // Sin canciones no hay popurrí posible.
    if (state.songs.isEmpty()) {
        EstadoVacio(
            titulo = "Primero graba una canción",
            cuerpo = "Un popurrí encadena trozos de tus canciones: para bailar con cinco temas de cuatro minutos hacen falta al menos cinco canciones en tu baúl.",
            etiquetaAccion = "Añadir canción",
            alAccion = {},
        )
        return
    }
    // La pestaña vacía invita a montar el primer popurrí, con la misma
    // acción que el «+» de la cabecera.
    if (state.medleys.isEmpty() && state.medleysQuery.isEmpty()) {
        // As with songs, this only triggers with an empty query. A query with no matches falls
        // through to the search box and the notice below.
        EstadoVacio(
            titulo = "Aún no hay popurrís en tu baúl",
            cuerpo = "Un popurrí encadena partes enteras de tus canciones —bases, coros, outros— como recetas y sin autor aparte: se quedan decidiendo en voz baja mientras hables de otra cosa, y se escriben de golpe cuando decidas guardarlos.",
            etiquetaAccion = "Crear popurrí",
            alAccion = alCrear,
        )
        return
    }
    BusquedaYOrden(
        consulta = state.medleysQuery, etiqueta = "Busca un popurrí por su nombre",
        alCambiar = onQuery, orden = state.medleysOrder,
        opciones = listOf(MedleyOrder.ALPHABETICAL to "Alfabético", MedleyOrder.USE_COUNT to "Veces ensayado", MedleyOrder.RECENTLY_PLAYED to "Últimos tocados", MedleyOrder.TOTAL_DURATION to "Duración"),
        alCambiarOrden = onOrder, nombreDelOrden = { it.name.descripcion() },
    )
    if (state.medleys.isEmpty()) Cinta("Ningún popurrí coincide con «${state.medleysQuery}»", null, false)
    state.medleys.forEachIndexed { indice, medley ->
        CSTarjeta(
            titulo = medley.title.ifBlank { "Popurrí sin nombre" },
            subtitulo = medley.detalles(),
            descripcion = medley.descripcionAccesible(),
            principal = { onAbrir(medley.id.value) },
            alTocar = { onTocar(medley.id.value) },
            alMantener = { onMenu(medley) },
            retraso = indice * 48,
        )
    }
}

/** Acting CTA + search/order + list of concerts — the complete job of the Conciertos tab. */
@Composable
private fun PestanaDeConciertos(
    state: LibraryUiState,
    onQuery: (String) -> Unit,
    onOrder: (EventOrder) -> Unit,
    onAbrir: (String) -> Unit,
    onTocar: (String) -> Unit,
    onMenu: (EventSummary) -> Unit,
    alCrear: () -> Unit,
) {
    // La pestaña vacía invita a crear el primer concierto, con la misma
    // acción que el «+» de la cabecera.
    if (state.events.isEmpty() && state.eventsQuery.isEmpty()) {
        EstadoVacio(
            titulo = "Aún no hay conciertos en tu baúl",
            cuerpo = "Un concierto guarda el orden en que vas a tocar.",
            etiquetaAccion = "Crear concierto",
            alAccion = alCrear,
        )
        return
    }
    BusquedaYOrden(
        consulta = state.eventsQuery, etiqueta = "Busca un concierto por su nombre",
        alCambiar = onQuery, orden = state.eventsOrder,
        opciones = EventOrder.entries.map { it to it.name.descripcion() },
        alCambiarOrden = onOrder, nombreDelOrden = { it.name.descripcion() },
    )
    if (state.events.isEmpty()) Cinta("Ningún concierto coincide con «${state.eventsQuery}»", null, false)
    state.events.forEachIndexed { indice, event ->
        CSTarjeta(
            titulo = event.title.ifBlank { "Concierto sin nombre" },
            subtitulo = event.detalles(),
            descripcion = event.descripcionAccesible(),
            principal = { onAbrir(event.id.value) },
            alTocar = { onTocar(event.id.value) },
            alMantener = { onMenu(event) },
            retraso = indice * 48,
        )
    }
}

/**
 * La ayuda de la pestaña: nombra la pestaña donde estás y resume para qué
 * sirve, con una opción que la oculta para siempre. Cerrada solo es una
 * línea —«Cómo funciona»—. Si las ayudas están apagadas, no pinta nada.
 */
@Composable
private fun AyudaDeLaPestana(
    pestaña: Int,
    ayudaEncendida: Boolean,
    ocultas: Set<String>,
    abierta: Boolean,
    alAbrir: () -> Unit,
    alOcultar: (String) -> Unit,
) {
    val tinta = LocalTinta.current
    val ayuda = LocalAyuda.current
    // Any tab index other than 0 or 1 maps to the concerts hint, matching the else branches
    // elsewhere.
    val id = when (pestaña) {
        0 -> HintId.LIBRARY_SONGS
        1 -> HintId.LIBRARY_MEDLEYS
        else -> HintId.LIBRARY_EVENTS
    }
    // An early return means nothing is composed for a hint that is switched off or already hidden.
    if (!ayudaEncendida || id in ocultas) return
    // Cerrada, la tarjeta solo muestra marca y etiqueta.
    var plegada by remember(id) { mutableStateOf(!abierta) }
    // plegada is re-keyed on the hint id. Switching tabs recreates it from abierta, so once any
    // hint has been opened, the other tabs' hints also start expanded.
    CartaDeAyuda(
        marca = "Ayuda",
        tituloCerrado = "Cómo funciona",
        plegada = plegada,
        onCambiarPlegado = {
            plegada = !plegada
            if (!plegada) alAbrir()
        },
    ) {
        Texto(ayuda.mensaje, Tipografia.secundario, tinta.textoSecundario)
        when (pestaña) {
            0 -> {
                NotaDeAyuda("Lleva la partitura a primera línea: toca el lápiz de arriba a la derecha.")
                NotaDeAyuda("Mantén pulsada una partitura para eliminarla.")
            }
            1 -> NotaDeAyuda("Arrastra el asa de cada pieza para mover o recortar, y mantén pulsada para eliminarla. Lo que montes se queda en el repertorio en directo, al alcance de un toque.")
            2 -> NotaDeAyuda("Las fechas se ponen tocando el cuadrito. El repertorio tocado en directo queda en el acto, intacto.")
        }
        // Ocultar cierra la tarjeta en el acto y la oculta para siempre.
        Row(Modifier.fillMaxWidth(), Arrangement.spacedBy(Medidas.aireMini), Alignment.CenterVertically) {
            // Only the current tab's hint id is passed on, so the other tabs keep their hints
            // until they are hidden too.
            TeclaDeTabulador("Ocultar", Glifo.LIMPIAR, "Ocultar estas ayudas para siempre", { alOcultar(id); plegada = true }, Modifier.weight(1f))
        }
    }
}
