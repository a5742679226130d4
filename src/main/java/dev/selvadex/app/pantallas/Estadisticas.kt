/*
 * Renders the statistics screen from the view model's state. A top bar shows a detail text that
 * follows the load state. Below it, a scrollable body shows a loading indicator, a retry state, an
 * empty state, or the full content. The full content stacks an optional stale-data notice, a total
 * card, song and medley rankings, and the list of concerts. Each ranking scales its rows against
 * that list's most-played entry, and BarraDeDosTramos turns those fractions into Row weights. One
 * timestamp, read during composition, is passed down so that every relative date on the screen is
 * measured from the same instant.
 */
package dev.selvadex.app.pantallas

import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import dev.selvadex.app.stats.StatisticsViewModel
import dev.selvadex.application.home.executionsInWords
import dev.selvadex.application.home.relativeDayLabel
import dev.selvadex.application.home.timesInWords
import dev.selvadex.application.stats.ExecutedEvent
import dev.selvadex.application.stats.ExecutionSummary
import dev.selvadex.ui.AireFinal
import dev.selvadex.ui.AvisoEnLinea
import dev.selvadex.ui.BarraDeCantidad
import dev.selvadex.ui.BarraDePantalla
import dev.selvadex.ui.BotonDeTexto
import dev.selvadex.ui.CifraConEtiqueta
import dev.selvadex.ui.Cargando
import dev.selvadex.ui.EncabezadoDeSeccion
import dev.selvadex.ui.Estado
import dev.selvadex.ui.Glifo
import dev.selvadex.ui.LeyendaDeBarra
import dev.selvadex.ui.LocalTinta
import dev.selvadex.ui.Medidas
import dev.selvadex.ui.Tarjeta
import dev.selvadex.ui.Tipografia

import kotlin.math.max

/**
 * Estadísticas: lo que se ha tocado desde Directo, contado por canciones,
 * popurrís y conciertos. El estado se lee con collectAsStateWithLifecycle.
 */
@Composable
fun EstadisticasScreen(
    viewModel: StatisticsViewModel,
    onVolver: () -> Unit,
) {
    // collectAsStateWithLifecycle only collects while the lifecycle is at least STARTED, and each
    // new state value recomposes the whole screen.
    val state by viewModel.state.collectAsStateWithLifecycle()
    val tinta = LocalTinta.current
    // Instante de referencia para todas las fechas relativas de la pantalla.
    val ahora = System.currentTimeMillis()

    Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        BarraDePantalla(
            titulo = "Estadísticas",
            onVolver = onVolver,
            detalle = when {
                // The first matching branch wins, so a load in progress hides any failure or empty
                // text in the bar.
                state.isLoading -> "Leyendo…"
                state.falloDeLectura -> "No fue posible cargar la información. Inténtalo de nuevo."
                state.isEmpty -> "Todavía sin historial"
                else -> "Lo que has tocado en directo"
            },
        )

        // weight(1f) gives the scrolling column whatever height is left below the bar, so only the
        // body scrolls and the bar stays fixed.
        Column(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = Medidas.margen),
            verticalArrangement = Arrangement.spacedBy(Medidas.entreSecciones),
            horizontalAlignment = Alignment.Start,
        ) {
            // sinDatosPorFallo is checked before isEmpty, so a failed read with nothing to show
            // offers a retry instead of the empty-history message.
            when {
                state.isLoading -> Cargando(
                    detalle = "Leyendo tu historial",
                )

                // Sin datos por un fallo de lectura: se ofrece reintentar.
                state.sinDatosPorFallo -> Estado(
                    titulo = "No fue posible cargar la información. Inténtalo de nuevo.",
                    detalle = "El historial sigue en tu dispositivo; lo que no ha " +
                        "podido leerse es el resumen.",
                    accion = "Intentarlo de nuevo",
                    onAccion = viewModel::load,
                    glifo = Glifo.ESTADISTICAS,
                )

                state.isEmpty -> Estado(
                    titulo = "Todavía no hay nada que contar",
                    detalle = "Las estadísticas se llenan solas: cada vez que tocas un tema " +
                        "desde Directo queda apuntado qué se tocó y cuándo.",
                    glifo = Glifo.ESTADISTICAS,
                )

                else -> {
                    // Los datos vienen de una lectura anterior: se avisa y se
                    // deja reintentar.
                    if (state.datosDeUnaLecturaAnterior) {
                        // The notice sits above the cards but does not replace them, so the older
                        // figures stay visible while a retry is offered.
                        AvisoDeLecturaAnterior(onReintentar = viewModel::load)
                    }
                    TarjetaTotal(totalEjecuciones = state.totalExecutions)
                    // Songs and medleys are ranked separately, each against its own maximum, so
                    // bar lengths cannot be compared across the two lists.
                    Ranking(
                        titulo = "Canciones",
                        filas = state.songs,
                        ahora = ahora,
                        mensajeVacio = "Todavía no se ha tocado ninguna canción desde Directo.",
                    )
                    Ranking(
                        titulo = "Popurrís",
                        filas = state.medleys,
                        ahora = ahora,
                        mensajeVacio = "Todavía no se ha tocado ningún popurrí desde Directo.",
                    )
                    // Concerts get plain cards with a count and a date, without bars.
                    Conciertos(ejecutados = state.events, ahora = ahora)
                    Text(
                        text = "Aquí no se mide cómo se tocó: solo que se tocó y cuándo. " +
                            "Practicar con los bucles de la ejecución no apunta nada.",
                        style = Tipografia.secundario,
                        color = tinta.textoSecundario,
                        maxLines = 3,
                    )
                }
            }

            // Espacio al final del contenido desplazable.
            AireFinal()
        }
    }
}

/**
 * Aviso de que lo mostrado viene de la última lectura que se pudo hacer,
 * con un botón para reintentar.
 */
@Composable
private fun AvisoDeLecturaAnterior(
    onReintentar: () -> Unit,
) {
    val tinta = LocalTinta.current
    Column(verticalArrangement = Arrangement.spacedBy(Medidas.airePequeno)) {
        // The notice reuses the same failure sentence as the top bar, followed by an explanation
        // that the data is older.
        AvisoEnLinea("No fue posible cargar la información. Inténtalo de nuevo.")
        Text(
            text = "Lo que ves es la última lectura que se pudo hacer, no la de ahora.",
            style = Tipografia.secundario,
            color = tinta.textoSecundario,
            maxLines = 2,
        )
        // onReintentar comes from EstadisticasScreen as viewModel::load, so pressing the button
        // just triggers another load.
        BotonDeTexto(
            texto = "Intentarlo de nuevo",
            onClick = onReintentar,
            glifo = Glifo.REINICIAR,
        )
    }
}

/** Total de ejecuciones apuntadas, en palabras. */
@Composable
private fun TarjetaTotal(totalEjecuciones: Int) {
    val tinta = LocalTinta.current
    Tarjeta {
        EncabezadoDeSeccion(texto = "En total")
        // The count is spelled out by executionsInWords; a long result is cut with an ellipsis
        // after two lines.
        Text(
            text = executionsInWords(totalEjecuciones),
            style = Tipografia.pantalla,
            color = tinta.textoPrincipal,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
        )
        Text(
            text = "Cada vez que un tema empieza desde Directo cuenta una ejecución, " +
                "se termine o no.",
            style = Tipografia.secundario,
            color = tinta.textoSecundario,
            maxLines = 3,
        )
    }
}

/**
 * Ranking de canciones o popurrís: una fila por tema, con la barra medida
 * respecto de lo más tocado de la lista.
 */
@Composable
private fun Ranking(
    titulo: String,
    filas: List<ExecutionSummary>,
    ahora: Long,
    mensajeVacio: String,
) {
    val tinta = LocalTinta.current
    Column(verticalArrangement = Arrangement.spacedBy(Medidas.entreTarjetas)) {
        // Leyenda de los colores de la barra, una sola vez para toda la lista.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(Medidas.aire),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // weight(1f) lets the header take the free width and pushes both legend entries to the
            // right end of the row.
            EncabezadoDeSeccion(texto = titulo, modifier = Modifier.weight(1f))
            LeyendaDeBarra(texto = "Completas", color = tinta.progreso)
            // The legend colours match the bar segments and the figures in FilaDeUso: progreso for
            // complete plays and aviso for unfinished ones.
            LeyendaDeBarra(texto = "Sin terminar", color = tinta.aviso)
        }
        // On an empty list the header and legend still render, followed by the caller's message
        // instead of rows.
        if (filas.isEmpty()) {
            Text(
                text = mensajeVacio,
                style = Tipografia.secundario,
                color = tinta.textoSecundario,
                maxLines = 2,
            )
        } else {
            // maxOf is only reached with a non-empty list; coerceAtLeast(1) keeps the divisor
            // non-zero when every count is 0. For example, totals 8, 4 and 0 give maximo 8, so the
            // bars come out at 1, 0.5 and 0 of the full width.
            val maximo = filas.maxOf { it.totalCount }.coerceAtLeast(1)
            // Rows are drawn in the order the state provides; no sorting happens here, so the
            // ranking order comes from the list itself.
            filas.forEach { fila ->
                FilaDeUso(fila = fila, maximo = maximo, ahora = ahora)
            }
        }
    }
}

/**
 * Una canción o popurrí: título, cifras de completas y sin terminar, una
 * barra de dos tramos con su uso relativo y la fecha de la última vez.
 */
@Composable
private fun FilaDeUso(
    fila: ExecutionSummary,
    maximo: Int,
    ahora: Long,
) {
    val tinta = LocalTinta.current
    // Converting to Float before dividing avoids integer division. With maximo 8, a row with 3
    // complete and 1 unfinished plays gives totalUso 0.5, completasUso 0.375 and parcialesUso
    // 0.125.
    val totalUso = fila.totalCount.toFloat() / maximo.toFloat()
    val completasUso = fila.completeCount.toFloat() / maximo.toFloat()
    val parcialesUso = fila.partialCount.toFloat() / maximo.toFloat()
    Tarjeta {
        Text(
            text = fila.targetTitle,
            style = Tipografia.titulo,
            color = tinta.textoPrincipal,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(Medidas.aireGrande),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The number is shown next to a label whose colour matches its bar segment.
            CifraConEtiqueta(
                numero = fila.completeCount.toString(),
                etiqueta = if (fila.completeCount == 1) "completa" else "completas",
                color = tinta.progreso,
            )
            CifraConEtiqueta(
                numero = fila.partialCount.toString(),
                etiqueta = if (fila.partialCount == 1) "sin terminar" else "sin terminar",
                color = tinta.aviso,
            )
        }
        Column(verticalArrangement = Arrangement.spacedBy(Medidas.aireMini)) {
            BarraDeDosTramos(
                completasUso = completasUso,
                parcialesUso = parcialesUso,
                totalUso = totalUso,
                etiqueta = "Uso respecto de lo más tocado de esta lista: " +
                    "${(totalUso * 100).toInt()} por ciento, de ello " +
                    "${fila.completeCount} completas y ${fila.partialCount} sin terminar",
            )
            // Every row measures its date against the same ahora, so two rows played on the same
            // day get the same label.
            Text(
                text = relativeDayLabel(
                    epochMs = fila.lastPlayedAtEpochMs,
                    nowMs = ahora,
                ),
                style = Tipografia.secundario,
                color = tinta.textoSecundario,
                maxLines = 1,
            )
        }
    }
}

/**
 * Barra de dos tramos (completas y sin terminar) cuyo ancho conjunto es el
 * uso relativo; el resto de la fila queda vacío. Los pesos nunca bajan de
 * 0.0001f porque un peso cero no es válido.
 */
@Composable
private fun BarraDeDosTramos(
    completasUso: Float,
    parcialesUso: Float,
    totalUso: Float,
    etiqueta: String,
) {
    val tinta = LocalTinta.current
    // Clamping keeps the used width within the row, even if a caller passes a fraction above 1 or
    // below 0.
    val uso = totalUso.coerceIn(0f, 1f)
    // El uso se reparte entre los tramos según la proporción de completas.
    val tramoCompletas =
        (completasUso / max(completasUso + parcialesUso, 0.0001f) * uso).coerceIn(0f, 1f)
    // The unfinished segment is the rest of the used width (0.5 − 0.375 = 0.125). The clamp stops
    // float rounding from producing a tiny negative width.
    val tramoParciales = (uso - tramoCompletas).coerceIn(0f, 1f)
    // clearAndSetSemantics drops the semantics of the children, so a screen reader announces only
    // etiqueta and not each segment separately.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            // Un único contentDescription para toda la barra.
            .clearAndSetSemantics { contentDescription = etiqueta },
        verticalArrangement = Arrangement.spacedBy(Medidas.aireMini),
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(2.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // The Row splits its width among weighted children in proportion to their weights. The
            // two segments plus the gap of 1 − uso add up to about 1, so each segment's share of
            // the width matches its fraction. The 2.dp spacing is still placed between children
            // whose weight is at the floor.
            Box(
                modifier = Modifier
                    .weight(max(tramoCompletas, 0.0001f))
                    .fillMaxWidth(),
                contentAlignment = Alignment.CenterStart,
            ) {
                // fraccion = 1f fills the whole box, so the length of each coloured segment comes
                // only from the box's weight.
                BarraDeCantidad(
                    fraccion = 1f,
                    color = tinta.progreso,
                )
            }
            Box(
                modifier = Modifier
                    .weight(max(tramoParciales, 0.0001f))
                    .fillMaxWidth(),
                contentAlignment = Alignment.CenterStart,
            ) {
                BarraDeCantidad(
                    fraccion = 1f,
                    color = tinta.aviso,
                )
            }
            // Hueco vacío para la parte sin uso.
            if (uso < 1f) {
                // When uso reaches 1 the gap is left out, and the two segments share the full
                // width between them.
                Box(modifier = Modifier.weight(max(1f - uso, 0.0001f)))
            }
        }
    }
}

/**
 * Conciertos tocados enteros desde Directo: cuántas veces y cuándo fue la
 * última.
 */
@Composable
private fun Conciertos(
    ejecutados: List<ExecutedEvent>,
    ahora: Long,
) {
    // Events keep the order given in the list, and each one gets a card with its title on a single
    // line.
    val tinta = LocalTinta.current
    Column(verticalArrangement = Arrangement.spacedBy(Medidas.entreTarjetas)) {
        EncabezadoDeSeccion(texto = "Conciertos")
        if (ejecutados.isEmpty()) {
            Text(
                text = "Todavía no se ha tocado ningún concierto entero desde Directo.",
                style = Tipografia.secundario,
                color = tinta.textoSecundario,
                maxLines = 2,
            )
        } else {
            // Each event gets its own card; an empty list shows a single message instead, while
            // the header stays in place.
            ejecutados.forEach { fila ->
                Tarjeta {
                    Text(
                        text = fila.eventTitle,
                        style = Tipografia.titulo,
                        color = tinta.textoPrincipal,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                    // The play count in words and the relative date of the last play share one
                    // line, cut with an ellipsis after two lines.
                    Text(
                        text = "${timesInWords(fila.executionCount)} · " +
                            "la última vez, ${relativeDayLabel(
                                epochMs = fila.lastPlayedAtEpochMs,
                                nowMs = ahora,
                            )}",
                        style = Tipografia.secundario,
                        color = tinta.textoSecundario,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            }
        }
    }
}
