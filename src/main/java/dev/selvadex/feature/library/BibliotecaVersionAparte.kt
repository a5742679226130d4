package dev.selvadex.feature.library

// Outside the build (not listed in the pom's sourceDirs): the other version of Biblioteca.kt's
// tabs, help card and header line, as the first commit had them in Biblioteca.kt. It reads the
// unfiltered lists, sort orders that SongOrder/MedleyOrder/EventOrder don't have, and state and
// ui pieces nobody declares. Biblioteca.kt builds the version that honours the search and sort.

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
