package dev.selvadex.feature.live

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import dev.selvadex.ui.LocalTinta
import dev.selvadex.ui.Tipografia
import kotlin.ranges.coerceIn

/**
 * Fracción del círculo que ocupa el arco: los pulsos que faltan sobre
 * el total (pulsos del tramo + pulsos que faltan), acotada a [0, 1].
 *
 * - `null` o pulsos que faltan <= 0 → 0.
 * - `pulsosDelTramo` `null` o <= 0 → 0.
 * - Si la suma no es positiva (desbordamiento) → 0.
 */
internal fun fraccionDelArco(
    pulsosQueFaltan: Int?,
    pulsosDelTramo: Int?,
): Float {
    if (pulsosQueFaltan == null) return 0f
    val faltan = pulsosQueFaltan
    if (faltan <= 0) return 0f
    return if (pulsosDelTramo == null || pulsosDelTramo <= 0) {
        0f
    } else {
        // Both operands are positive here, so a non-positive sum can only mean Int overflow, which
        // returns 0. Example: 3 pulses left of a 9-pulse span gives 3 / 12 = 0.25, a quarter ring.
        val total = pulsosDelTramo + faltan
        if (total <= 0) {
            0f
        } else {
            (faltan.toFloat() / total)
                .coerceIn(0f, 1f)
        }
    }
}

@Composable
internal fun CuentaAtrasCircular(
    pulsos: Int?,
    fraccion: Float,
    diametro: Dp,
    modifier: Modifier = Modifier,
) {
    // A null count draws nothing at all: no background ring, no number and no spoken description.
    if (pulsos == null) return
    val tinta = LocalTinta.current
    // Out-of-range fractions are clamped here, so callers may pass any value; 0 hides the progress
    // arc.
    val fraccionAcotada = fraccion.coerceIn(0f, 1f)
    // Grosor del anillo escalado al diámetro (no fijo en dp), acotado
    // entre 3 y 6 dp.
    val grosor = (0.075f * diametro.value).coerceIn(3f, 6f).dp
    Box(
        modifier = modifier
            .size(diametro)
            .clearAndSetSemantics {
                // El número y el arco se anuncian como una sola
                // descripción (`Canvas` no expone texto).
                contentDescription = if (pulsos == 1) {
                    "Falta 1 pulso para el cambio de acorde"
                } else {
                    "Faltan $pulsos pulsos para el cambio de acorde"
                }
            },
        contentAlignment = Alignment.Center,
    ) {
        Canvas(modifier = Modifier.size(diametro)) {
            // Grosor dp → píxeles dentro de `drawScope`.
            val grosorPx = grosor.toPx()
            val mitad = grosorPx / 2f
            // Strokes are centred on the path, so the arc is inset by half the stroke on each side
            // to stay inside the canvas. Example: 40 dp gives a 3 dp stroke, a 37 dp arc at offset
            // 1.5 dp.
            val diametroArco = size.minDimension - grosorPx

            // Anillo de fondo completo (360°) con la tinta `superficie`,
            // sin extremos redondeados.
            drawArc(
                color = tinta.superficie,
                startAngle = 0f,
                sweepAngle = 360f,
                useCenter = false,
                topLeft = Offset(mitad, mitad),
                size = Size(diametroArco, diametroArco),
                style = Stroke(width = grosorPx),
            )

            // Skipped at zero so only the background ring shows.
            if (fraccionAcotada > 0f) {
                // Arco de progreso con la tinta `siguiente`: arranca
                // arriba (-90°) y crece en el sentido del reloj, con
                // extremos redondeados.
                drawArc(
                    color = tinta.siguiente,
                    startAngle = -90f,
                    sweepAngle = 360f * fraccionAcotada,
                    useCenter = false,
                    topLeft = Offset(mitad, mitad),
                    size = Size(diametroArco, diametroArco),
                    style = Stroke(width = grosorPx, cap = StrokeCap.Round),
                )
            }
        }
        // El número repite el tono de su arco.
        Text(
            text = pulsos.toString(),
            color = tinta.siguiente,
            maxLines = 1,
            style = Tipografia.cifra.copy(fontSize = (0.32f * diametro.value).sp),
        )
    }
}
