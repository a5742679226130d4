/*
 * Builds the home screen of the music library with Jetpack Compose. It collects the view model's
 * state with lifecycle awareness, asks for one refresh on entry, and lays out a fixed top bar
 * above a scrolling column. The column's `when` tests loading first, then the first-use empty
 * state, then the full summary, so loading wins when both flags are set. The full summary stacks
 * the pending-event card or its fallback, the repertoire counts, the activity ranking, the last
 * played piece and a footer. The private blocks below take plain values and callbacks, and every
 * navigation leaves through the lambdas given to InicioScreen.
 */
package dev.selvadex.feature.library

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.horizontalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import dev.selvadex.application.home.HomeActivity
import dev.selvadex.application.home.HomeContinuation
import dev.selvadex.application.home.timesInWords
import dev.selvadex.ui.Aire
import dev.selvadex.ui.AireFinal
import dev.selvadex.ui.Aviso
import dev.selvadex.ui.BarraDeCantidad
import dev.selvadex.ui.Boton
import dev.selvadex.ui.Cargando
import dev.selvadex.ui.EncabezadoDeSeccion
import dev.selvadex.ui.Estado
import dev.selvadex.ui.Glifo
import dev.selvadex.ui.Icono
import dev.selvadex.ui.JerarquiaDeBoton
import dev.selvadex.ui.LocalTinta
import dev.selvadex.ui.Medidas
import dev.selvadex.ui.Pastilla
import dev.selvadex.ui.PastillaDeEstado
import dev.selvadex.ui.Tipografia
import dev.selvadex.ui.TonoDeEstado
import dev.selvadex.ui.halo
import dev.selvadex.ui.superficieIluminada

/**
 * La pantalla de inicio: "tu música, a mano". Muestra el concierto que quedó
 * pendiente, lo que hay en el repertorio y, cuando ya hay historial, lo que más
 * se toca.
 *
 * La siguiente acción, hecha estructura:
 *  - con un concierto pendiente: la tarjeta principal, con "Tocar" para entrar
 *    en directo y un atajo para abrir su repertorio;
 *  - sin ninguno: un estado propio que lleva a la pestaña de conciertos.
 *
 * Las cuentas del repertorio se pueden pulsar: son atajos a su pestaña
 * (0: canciones, 1: popurrís, 2: conciertos).
 */
@Composable
fun InicioScreen(
    viewModel: LibraryViewModel,
    onTocarEvento: (String) -> Unit,
    onEditarEvento: (String) -> Unit,
    onIrAlRepertorio: (Int) -> Unit,
    onIrASesion: () -> Unit,
    onIrAEstadisticas: () -> Unit,
    onIrAAjustes: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The `by` delegate re-reads the state on every emission, and collectAsStateWithLifecycle
    // stops collecting while the lifecycle is below STARTED, so nothing is gathered in the
    // background.
    val state by viewModel.state.collectAsStateWithLifecycle()
    // Shorthand for the summary. Its fields feed the bar, the card, the counts, the ranking and
    // the footer, so one emission updates all of them together.
    val home = state.home
    // Al entrar en la pantalla se refresca el resumen.
    LaunchedEffect(Unit) {
        // Keyed on Unit, the effect runs once each time the screen enters composition, not on
        // every recomposition. The false argument is passed through unchanged.
        viewModel.refresh(false)
    }

    // The outer column fills the screen so the bar stays pinned at the top and only the inner
    // column scrolls.
    androidx.compose.foundation.layout.Column(modifier = modifier.fillMaxSize()) {
        // The initial is derived from userName by trimming, taking one character and uppercasing.
        // For example, " ana" becomes "a" and then "A". A null name gives a null initial, which
        // the bar turns into the settings glyph.
        BarraDeInicio(
            inicial = home.userName?.trim()?.take(1)?.uppercase(),
            nombre = home.userName,
            onAvatar = onIrAAjustes,
            onRed = onIrASesion,
        )
        // The weight gives this column the height left under the bar. That bounded height is what
        // lets verticalScroll work inside it.
        androidx.compose.foundation.layout.Column(
            modifier = androidx.compose.ui.Modifier
                .weight(1f)
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = Medidas.margen),
        ) {
            // The banner sits above whichever branch follows, so an error is visible even while
            // loading. Closing it calls clearMessage, and the banner disappears on the next
            // emission that carries a null message.
            if (state.message != null) {
                Aviso(
                    texto = state.message ?: "",
                    esError = state.isError,
                    onCerrar = viewModel::clearMessage,
                )
                // The gap is added only together with the banner, so without a message the content
                // starts right under the bar.
                Aire(Medidas.entreTarjetas)
            }

            when {
                // Mientras carga, sin el estado vacío fingiendo que no hay nada.
                state.isLoading -> Cargando("Leyendo tu repertorio")

                // Primer uso: sin música todavía, la pantalla explica lo que
                // hace la app y lleva a crear la primera canción.
                state.isEmpty -> Estado(
                    titulo = "Aquí empieza tu música",
                    detalle = "SelvaDex guarda tus canciones con su forma " +
                        "—secciones, acordes, tempo y tonalidad—, las encadena en " +
                        "popurrís y las ordena en conciertos para tocarlas en directo.",
                    glifo = Glifo.MUSICA,
                    accion = "Crear mi primera canción",
                    onAccion = { onIrAlRepertorio(0) },
                )

                else -> {
                    // Bloque principal: el concierto pendiente, o el camino a la
                    // pestaña de conciertos.
                    home.continuation?.let { siguiente ->
                        TarjetaPrincipal(
                            siguiente = siguiente,
                            onTocar = { onTocarEvento(siguiente.eventId.value) },
                            onPreparar = { onEditarEvento(siguiente.eventId.value) },
                        )
                    } ?: Estado(
                        titulo = "Nada a medias",
                        detalle = "Cuando montes un concierto con tus temas, aquí " +
                            "aparecerá para seguir tocándolo donde lo dejaste.",
                        glifo = Glifo.CONCIERTO,
                        accion = "Ir a tu música",
                        onAccion = { onIrAlRepertorio(2) },
                    )

                    // Cuentas que se pulsan (cada una abre su pestaña) y, si
                    // quedan borradores, su recordatorio.
                    Aire(Medidas.aireSeccion)
                    // The counts are passed as raw numbers and the callback is forwarded
                    // unchanged. LineaDeRepertorio decides which tab index each count opens: 0 for
                    // songs, 1 for medleys and 2 for events.
                    LineaDeRepertorio(
                        canciones = home.counts.songs,
                        popurris = home.counts.medleys,
                        conciertos = home.counts.events,
                        borradores = home.counts.drafts,
                        onIrAlRepertorio = onIrAlRepertorio,
                    )

                    // Con historial de práctica, lo que más se toca; y la última
                    // pieza tocada con sus acordes de entrada.
                    if (home.hasHistory) {
                        // The same hasHistory flag also decides whether the footer shows its
                        // statistics button, so the ranking and that button always appear or
                        // vanish together.
                        Aire(Medidas.aireSeccion)
                        // The activity list is handed over as is; BloqueLoQueMasTocas does not
                        // limit or reorder its rows.
                        BloqueLoQueMasTocas(
                            actividad = home.activity,
                            onVerEstadisticas = onIrAEstadisticas,
                        )
                    }
                    // lastPlayed comes from the state, not from the home summary, so this block
                    // does not depend on hasHistory. It can appear even when the ranking above is
                    // hidden.
                    state.lastPlayed?.let { ultima ->
                        Aire(Medidas.aireSeccion)
                        // Chords are reduced to their display strings here, so BloqueUltimaVez
                        // only ever handles text.
                        BloqueUltimaVez(
                            titulo = ultima.title,
                            cifras = ultima.chords.map { it.display },
                        )
                    }

                    Aire(Medidas.aireSeccion)
                    // The footer receives hasHistory as its hayEstadisticas flag, which keeps its
                    // second slot in step with the ranking block.
                    PieDeInicio(
                        onIrASesion = onIrASesion,
                        onIrAEstadisticas = onIrAEstadisticas,
                        hayEstadisticas = home.hasHistory,
                    )
                    // Aire final para que el último bloque no quede pegado al
                    // borde al terminar el scroll.
                    AireFinal()
                }
            }
        }
    }
}

// ── Bloques ────────────────────────────────────────────────────────────────

/**
 * El saludo: con nombre guardado, la letra inicial y "Hola, nombre"; sin él, el
 * saludo genérico y un engranaje. El avatar lleva a Ajustes; el botón de la
 * derecha, a la sesión en red.
 */
@Composable
private fun BarraDeInicio(
    inicial: String?,
    nombre: String?,
    onAvatar: () -> Unit,
    onRed: () -> Unit,
) {
    // Every colour in the bar comes from this composition local, so a different provider higher in
    // the tree recolours the whole bar.
    val tinta = LocalTinta.current
    // The avatar and the network button are fixed-size boxes, and the text column takes whatever
    // width is left. A long name is therefore cut off with an ellipsis instead of pushing the
    // right-hand button off screen.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = Medidas.margen)
            .padding(top = Medidas.airePequeno, bottom = Medidas.aire),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(Medidas.aire),
    ) {
        // Avatar: la inicial del nombre o, sin nombre, el engranaje; lleva a
        // Ajustes y se anuncia como un solo botón.
        Box(
            modifier = Modifier
                .size(Medidas.objetivo)
                .clip(RoundedCornerShape(Medidas.radioPildora))
                .background(tinta.acentoSuave)
                .clickable(onClick = onAvatar)
                .clearAndSetSemantics {
                    // clearAndSetSemantics discards the child's semantics, so the initial letter
                    // or the glyph is not read separately. A screen reader announces only this
                    // description as a button.
                    contentDescription = "Tu nombre y los ajustes"
                    role = Role.Button
                },
            contentAlignment = Alignment.Center,
        ) {
            // A non-null initial is drawn as text; only a null initial falls back to the settings
            // glyph.
            if (inicial != null) {
                Text(text = inicial, color = tinta.acento, style = Tipografia.titulo, maxLines = 1)
            } else {
                Icono(Glifo.AJUSTES, color = tinta.acento, tamano = Medidas.iconoPequeno)
            }
        }
        // The weight makes this column absorb the free width between the two boxes.
        Column(modifier = Modifier.weight(1f)) {
            // With a name the greeting reads "Hola, " plus the name exactly as stored, without the
            // trimming applied to the initial. A null name gives the plain "Hola".
            Text(
                text = nombre?.let { "Hola, $it" } ?: "Hola",
                color = tinta.textoPrincipal,
                style = Tipografia.titulo,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            Text(
                text = "Tu música, a mano",
                color = tinta.textoSecundario,
                style = Tipografia.secundario,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
        // Atajo a la sesión en red.
        Box(
            modifier = Modifier
                .size(Medidas.objetivo)
                .clip(RoundedCornerShape(Medidas.radioCampo))
                .clickable(onClick = onRed)
                .clearAndSetSemantics {
                    // As with the avatar, only this description reaches accessibility services,
                    // because the glyph's own semantics are cleared.
                    contentDescription = "Sesión en red"
                    role = Role.Button
                },
            contentAlignment = Alignment.Center,
        ) {
            Icono(Glifo.RED_GRUPO, color = tinta.textoSecundario, tamano = Medidas.icono)
        }
    }
}

/**
 * Card for the pending event. It shows a state label, the title, a summary line and two buttons.
 * Neither callback receives the event id, because the caller captures eventId.value in the lambdas
 * it passes in.
 */
@Composable
private fun TarjetaPrincipal(
    siguiente: HomeContinuation,
    onTocar: () -> Unit,
    onPreparar: () -> Unit,
) {
    val tinta = LocalTinta.current
    val forma = RoundedCornerShape(Medidas.radioTarjeta)
    // The lit surface and the halo are applied before the padding, so they cover the card's full
    // bounds and the padding only pushes the content inward.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            // Superficie destacada y halo: la tarjeta se ve como lo más
            // importante de la pantalla.
            .superficieIluminada(
                arriba = tinta.superficieDestacadaArriba,
                abajo = tinta.superficieDestacada,
                forma = forma,
            )
            .halo(fraccionDelAncho = 0.85f)
            .padding(horizontal = Medidas.aireGrande, vertical = Medidas.aireSeccion),
        verticalArrangement = Arrangement.spacedBy(Medidas.airePequeno),
    ) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(Medidas.airePequeno),
        ) {
            // The label row shares the accent colour with its text, pairing the play glyph with
            // the label.
            Icono(Glifo.PLAY, color = tinta.acento, tamano = 16.dp, grosor = 2.4f)
            // Any positive executionCount gives "Seguir tocando". Zero or a negative value gives
            // "Listo para tocar".
            Text(
                text = if (siguiente.executionCount > 0) "Seguir tocando" else "Listo para tocar",
                color = tinta.acento,
                style = Tipografia.overline,
                maxLines = 1,
            )
        }
        // The title may use two lines before it is cut off with an ellipsis.
        Text(
            text = siguiente.eventTitle,
            color = tinta.textoPrincipal,
            style = Tipografia.pantalla,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
        )
        // Worked values: 1 gives "tocado 1 vez", 3 gives "tocado 3 veces", and 0 gives "sin tocar
        // todavía". The threshold at zero matches the header label above, so the two never
        // disagree.
        val tiempo = when {
            siguiente.executionCount == 1 -> "tocado 1 vez"
            siguiente.executionCount > 1 -> "tocado ${siguiente.executionCount} veces"
            else -> "sin tocar todavía"
        }
        // Only exactly 1 takes the singular, so 0 reads "0 temas".
        val temas = if (siguiente.itemCount == 1) "1 tema" else "${siguiente.itemCount} temas"
        // The three parts are joined with a spaced dot, for example "4 temas  ·  tocado 2 veces  ·
        // " followed by whenLabel, which is shown unchanged. Up to two lines are allowed.
        Text(
            text = listOf(temas, tiempo, siguiente.whenLabel).joinToString("  ·  "),
            color = tinta.textoSecundario,
            style = Tipografia.secundario,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
        )
        // A small extra gap on top of the column spacing separates the text from the buttons.
        Aire(Medidas.aireMini)
        // La acción principal, destacada; abrir el repertorio queda como botón
        // de texto.
        Boton(
            texto = "Tocar",
            onClick = onTocar,
            glifo = Glifo.PLAY,
            descripcion = "Entrar en directo con ${siguiente.eventTitle}",
            anchoCompleto = true,
        )
        // This button fires onPreparar, which the caller wires to onEditarEvento with the same
        // event id as the play button.
        Boton(
            texto = "Abrir el repertorio",
            onClick = onPreparar,
            jerarquia = JerarquiaDeBoton.TEXTO,
            descripcion = "Abrir el repertorio de ${siguiente.eventTitle}",
        )
    }
}

/** Tres cuentas que son atajos: cada una abre su pestaña; los borradores, como aviso. */
@Composable
private fun LineaDeRepertorio(
    canciones: Int,
    popurris: Int,
    conciertos: Int,
    borradores: Int,
    onIrAlRepertorio: (Int) -> Unit,
) {
    // The counts row comes first, and the drafts pill is placed below it only when needed.
    Column(verticalArrangement = Arrangement.spacedBy(Medidas.airePequeno)) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(Medidas.aire),
        ) {
            // Each count gets an equal weight, so the three share the width evenly. The tab
            // indices 0, 1 and 2 match those used by the empty-state actions in InicioScreen. The
            // singular label is chosen only at exactly 1.
            Recuento(canciones, if (canciones == 1) "canción" else "canciones", { onIrAlRepertorio(0) }, Modifier.weight(1f))
            Recuento(popurris, if (popurris == 1) "popurrí" else "popurrís", { onIrAlRepertorio(1) }, Modifier.weight(1f))
            Recuento(conciertos, if (conciertos == 1) "concierto" else "conciertos", { onIrAlRepertorio(2) }, Modifier.weight(1f))
        }
        // Los borradores no se pueden tocar hasta completarlos.
        if (borradores > 0) {
            // Worked values: 1 draft gives the singular sentence with "le falta", and 3 drafts
            // give "3 en borrador: les falta contenido para poder tocarse".
            PastillaDeEstado(
                texto = if (borradores == 1) "1 en borrador: le falta contenido para poder tocarse" else "$borradores en borrador: les falta contenido para poder tocarse",
                estado = TonoDeEstado.BORRADOR,
            )
        }
    }
}

/**
 * One tappable count. The row is at least Medidas.objetivo tall and is clipped to rounded corners
 * so the click ripple follows that shape.
 */
@Composable
private fun Recuento(
    numero: Int,
    etiqueta: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val tinta = LocalTinta.current
    Row(
        modifier = modifier
            .heightIn(min = Medidas.objetivo)
            .clip(RoundedCornerShape(Medidas.radioCampo))
            .clickable(onClick = onClick)
            .clearAndSetSemantics {
                // The spoken description combines the number and the label, for example "Ver 3
                // canciones". It replaces the two visible texts.
                contentDescription = "Ver $numero $etiqueta"
                role = Role.Button
            },
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(Medidas.airePequeno),
    ) {
        // A zero count is drawn in the secondary colour, so empty categories look muted but stay
        // tappable.
        Text(
            text = numero.toString(),
            color = if (numero > 0) tinta.textoPrincipal else tinta.textoSecundario,
            style = Tipografia.seccion,
            maxLines = 1,
        )
        Text(
            text = etiqueta,
            color = tinta.textoSecundario,
            style = Tipografia.secundario,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

/**
 * Lo que más se toca: una fila por entrada, con una barra proporcional a sus
 * repeticiones; la más tocada, en el acento. La cabecera lleva a estadísticas.
 */
@Composable
private fun BloqueLoQueMasTocas(
    actividad: List<HomeActivity>,
    onVerEstadisticas: () -> Unit,
) {
    val tinta = LocalTinta.current
    // La fracción más alta marca qué fila va en el acento; sin filas, 1.
    val maxFrac = actividad.maxOfOrNull { it.fraction } ?: 1f
    Column(verticalArrangement = Arrangement.spacedBy(Medidas.aire)) {
        EncabezadoDeSeccion(
            texto = "Lo que más tocas",
            accion = "Ver estadísticas",
            glifoDeAccion = Glifo.CHEVRON_DERECHA,
            onAccion = onVerEstadisticas,
        )
        // Every entry gets its own row in list order, and no cap is applied here.
        for (fila in actividad) {
            // A row takes the accent when its fraction is within 0.001 of the maximum. For
            // example, with a maximum of 0.8, a row at 0.7995 passes because it is at least 0.799.
            // Two rows tied at 0.8 both get the accent.
            Column(verticalArrangement = Arrangement.spacedBy(Medidas.aireMini + 2.dp)) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(Medidas.airePequeno),
                ) {
                    Text(
                        text = fila.title,
                        color = tinta.textoPrincipal,
                        style = Tipografia.cuerpoMedio,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        modifier = Modifier.weight(1f),
                    )
                    // The "Popurrí" pill is added only for medley entries. Songs show the title
                    // and the count alone.
                    if (fila.isMedley) Pastilla("Popurrí", color = tinta.textoSecundario)
                    // The repetition count is shown as words by timesInWords rather than as a bare
                    // number.
                    Text(
                        text = timesInWords(fila.count),
                        color = tinta.textoSecundario,
                        style = Tipografia.cifra,
                        maxLines = 1,
                    )
                }
                // La fila más tocada lleva el acento; el resto, el tono de progreso.
                BarraDeCantidad(
                    fraccion = fila.fraction,
                    color = if (fila.fraction >= maxFrac - 0.001f) tinta.acento else tinta.progreso,
                )
            }
        }
    }
}

/**
 * Shows the last played title and, when any exist, its chords as a scrollable row of chips.
 */
@Composable
private fun BloqueUltimaVez(
    titulo: String,
    cifras: List<String>,
) {
    val tinta = LocalTinta.current
    Column(verticalArrangement = Arrangement.spacedBy(Medidas.airePequeno)) {
        EncabezadoDeSeccion(texto = "La última vez")
        Text(
            text = titulo,
            color = tinta.textoPrincipal,
            style = Tipografia.titulo,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        // An empty chord list leaves out the chip row entirely, so only the header and the title
        // remain.
        if (cifras.isNotEmpty()) {
            // horizontalScroll lets chips that do not fit the width be reached by swiping instead
            // of being squeezed.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .horizontalScroll(rememberScrollState()),
                verticalAlignment = Alignment.Top,
                horizontalArrangement = Arrangement.spacedBy(Medidas.airePequeno),
            ) {
                // take caps the chips at CIFRAS_MOSTRADAS. Twelve chords show the first eight, and
                // five show all five.
                for (cifra in cifras.take(CIFRAS_MOSTRADAS)) {
                    Text(
                        text = cifra,
                        color = tinta.textoPrincipal,
                        style = Tipografia.cifra,
                        maxLines = 1,
                        modifier = Modifier
                            .clip(RoundedCornerShape(Medidas.radioPequeno))
                            .background(tinta.superficieAlta)
                            .padding(horizontal = Medidas.aire, vertical = 6.dp),
                    )
                }
            }
        }
    }
}

/**
 * Footer with the network-session shortcut and, when there is history, a statistics shortcut.
 */
@Composable
private fun PieDeInicio(
    onIrASesion: () -> Unit,
    onIrAEstadisticas: () -> Unit,
    hayEstadisticas: Boolean,
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(Medidas.aire),
    ) {
        // Both slots carry weight 1f, so the network button keeps half the width in either state.
        Boton(
            texto = "Sesión en red",
            onClick = onIrASesion,
            modifier = Modifier.weight(1f),
            jerarquia = JerarquiaDeBoton.TEXTO,
            glifo = Glifo.RED_GRUPO,
        )
        // hayEstadisticas chooses between the real button and an empty box of the same weight and
        // minimum height.
        if (hayEstadisticas) {
            Boton(
                texto = "Estadísticas",
                onClick = onIrAEstadisticas,
                modifier = Modifier.weight(1f),
                jerarquia = JerarquiaDeBoton.TEXTO,
                glifo = Glifo.ESTADISTICAS,
            )
        } else {
            // Misma huella con o sin segundo botón: el pie no salta al cambiar de
            // estado.
            Box(modifier = Modifier.weight(1f).heightIn(min = Medidas.objetivo))
        }
    }
}

/**
 * This cap on chord chips is read only by BloqueUltimaVez.
 */
private const val CIFRAS_MOSTRADAS = 8
