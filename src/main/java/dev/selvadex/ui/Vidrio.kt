/*
 * Groups blur radii in dp, two linear gradient brushes and three glow colors; the brushes and
 * glows are all taken from TintaEscenario.
 */
package dev.selvadex.ui

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.unit.dp

object Vidrio {

    val desenfoqueApoyado = 16.dp
    val desenfoqueFlotante = 28.dp
    val desenfoqueInterruptor = 44.dp

    /**
     * The infinite end offset makes Compose stretch the gradient from the top-left to the
     * bottom-right of whatever area it fills, so the colors run diagonally at any size.
     */
    val degradadoDeAcento = Brush.linearGradient(
        colors = listOf(
            TintaEscenario.acentoArriba,
            TintaEscenario.acento,
            TintaEscenario.acentoAbajo,
        ),
        start = Offset.Zero,
        end = Offset(Float.POSITIVE_INFINITY, Float.POSITIVE_INFINITY),
    )

    val degradadoDePeligro = Brush.linearGradient(
        colors = listOf(
            TintaEscenario.peligroArriba,
            TintaEscenario.peligro,
        ),
        start = Offset.Zero,
        end = Offset(Float.POSITIVE_INFINITY, Float.POSITIVE_INFINITY),
    )

    /**
     * These glow colors point straight at TintaEscenario values, so changes there show through
     * here.
     */
    val resplandorVerde = TintaEscenario.resplandorVerde
    val resplandorVerdeLejos = TintaEscenario.resplandorVerdeLejos
    val resplandorRojo = TintaEscenario.resplandorRojo
}
