/*
 * Draws a set of line icons on a Compose Canvas from coordinates placed by hand on a 24 by 24 unit
 * grid. Icono and IconoDoble size the canvas, turn the requested thickness into a pixel stroke,
 * and then draw the shapes: Icono through dibujar, which picks them for a Glifo, and IconoDoble by
 * calling punta twice. The drawing helpers scale grid coordinates by k, the canvas's smaller side
 * divided by 24, so shapes are anchored at the top-left corner and keep their proportions. Stroke
 * widths arrive already in pixels and are never multiplied by k again.
 */
package dev.selvadex.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Matrix
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.Dp

/**
 * Draws one glyph in a square of side tamano; grosor is the stroke thickness in grid units, not
 * pixels.
 */
@Composable
fun Icono(
    glifo: Glifo,
    color: Color,
    tamano: Dp,
    modifier: Modifier = Modifier,
    grosor: Float = TRAZO
) {
    Canvas(modifier.size(tamano)) {
        // Stroke width scales like the coordinates: on a 48px canvas the default 1.75 gives 1.75 *
        // 48 / 24 = 3.5px, while on 12px it would be 0.875px and is raised to the 1.2px floor.
        val trazoPx = (grosor * size.minDimension / 24f).coerceAtLeast(1.2f)
        dibujar(glifo, trazoPx, color)
    }
}

/**
 * Picks the icon tint from the ambient LocalTinta palette. An inactive icon gets apagado even when
 * principal is true, because that branch is tested first; otherwise principal selects acento and
 * the rest fall back to textoSecundario.
 */
@Composable
fun colorDeIcono(activo: Boolean = true, principal: Boolean = false): Color {
    val tinta = LocalTinta.current
    return when {
        !activo -> tinta.apagado
        principal -> tinta.acento
        else -> tinta.textoSecundario
    }
}

/**
 * Maps a glyph to its drawing. Some glyphs share one: CANCION and MUSICA both use nota, COPIAR and
 * DUPLICAR both use duplicar, RELOJ and TEMPO both use reloj. The trazo value is already in
 * pixels.
 */
private fun DrawScope.dibujar(glifo: Glifo, trazo: Float, color: Color) {
    when (glifo) {
        Glifo.INICIO -> casa(trazo, color)
        Glifo.MUSICA -> nota(trazo, color)
        Glifo.AJUSTES -> ajustes(trazo, color)
        Glifo.BUSCAR -> lupa(trazo, color)
        // Plus sign made of two 13-unit strokes crossing at the grid center (12, 12); MENOS reuses
        // the horizontal stroke.
        Glifo.MAS -> {
            linea(12f, 5.5f, 12f, 18.5f, trazo, color)
            linea(5.5f, 12f, 18.5f, 12f, trazo, color)
        }
        Glifo.MENOS -> linea(5.5f, 12f, 18.5f, 12f, trazo, color)
        // Three filled 3.2-unit dots on x = 12, their centers 5.8 units apart.
        Glifo.PUNTOS -> relleno(color) {
            addOval(Rect(10.4f, 4.6f, 13.6f, 7.8f))
            addOval(Rect(10.4f, 10.4f, 13.6f, 13.6f))
            addOval(Rect(10.4f, 16.2f, 13.6f, 19.4f))
        }
        // punta's x is the arm column, and the tip lies 4.2 units toward the pointing side, so
        // ATRAS spans x 8.8 to 15.4.
        Glifo.ATRAS -> punta(trazo, color, izquierda = true, x = 13f)
        Glifo.CHEVRON_DERECHA -> punta(trazo, color, izquierda = false, x = 11f)
        Glifo.CHEVRON_ABAJO -> {
            linea(6.4f, 9.6f, 12f, 15.2f, trazo, color)
            linea(12f, 15.2f, 17.6f, 9.6f, trazo, color)
        }
        Glifo.ARRIBA -> flecha(trazo, color, arriba = true)
        Glifo.ABAJO -> flecha(trazo, color, arriba = false)
        Glifo.CANCION -> nota(trazo, color)
        Glifo.POPURRI -> eslabones(trazo, color)
        Glifo.CONCIERTO -> calendario(trazo, color)
        Glifo.ESTADISTICAS -> barras(trazo, color)
        Glifo.RED -> red(trazo, color, 2)
        Glifo.RED_GRUPO -> red(trazo, color, 3)
        // Triangle from x 7.5 to 19.2. triangulo makes its half-height 0.85 times that width,
        // 9.945, so the points reach y 2.055 and 21.945.
        Glifo.PLAY -> relleno(color) { triangulo(7.5f, 12f, 19.2f) }
        Glifo.PAUSA -> relleno(color) {
            redondeado(7.2f, 5f, 10.4f, 19f, 1.2f)
            redondeado(13.6f, 5f, 16.8f, 19f, 1.2f)
        }
        Glifo.ALTO -> relleno(color) { redondeado(6.8f, 6.8f, 17.2f, 17.2f, 2f) }
        Glifo.REINICIAR -> reiniciar(trazo, color)
        // Two chevrons 6 units apart: x = 13.4 puts arms at 15.8 and the tip at 9.2, and x = 19.4
        // puts arms at 21.8 and the tip at 15.2.
        Glifo.ANTERIOR -> {
            punta(trazo, color, izquierda = true, x = 13.4f)
            punta(trazo, color, izquierda = true, x = 19.4f)
        }
        Glifo.SIGUIENTE -> {
            punta(trazo, color, izquierda = false, x = 10.6f)
            punta(trazo, color, izquierda = false, x = 16.6f)
        }
        Glifo.METRONOMO -> metronomo(trazo, color)
        Glifo.GUIAS -> banderin(trazo, color)
        Glifo.CUENTA -> cuenta(trazo, color)
        Glifo.BUCLE -> bucle(trazo, color, entrada = false)
        Glifo.BUCLE_ENTRADA -> bucle(trazo, color, entrada = true)
        Glifo.BORRAR -> papelera(trazo, color)
        Glifo.DUPLICAR -> duplicar(trazo, color)
        Glifo.MOVER -> mover(trazo, color)
        Glifo.AYUDA -> ayuda(trazo, color)
        Glifo.ADVERTENCIA -> advertencia(trazo, color)
        Glifo.EXITO -> exito(trazo, color)
        Glifo.COPIAR -> duplicar(trazo, color)
        Glifo.CANDADO -> candado(trazo, color)
        Glifo.RELOJ -> reloj(trazo, color)
        Glifo.CERRAR -> {
            linea(6.5f, 6.5f, 17.5f, 17.5f, trazo, color)
            linea(17.5f, 6.5f, 6.5f, 17.5f, trazo, color)
        }
        Glifo.SILENCIO -> silencio(trazo, color)
        Glifo.NOTA -> notaEscrita(trazo, color)
        Glifo.TEMPO -> reloj(trazo, color)
        Glifo.TONO -> tono(trazo, color)
    }
}

/**
 * Default stroke thickness in grid units, used by both Icono and IconoDoble.
 */
private const val TRAZO = 1.75f

/**
 * Builds a path in grid units, scales the whole path by k, then fills it, so ruta must use raw
 * grid coordinates rather than pixels.
 */
private fun DrawScope.relleno(color: Color, ruta: Path.() -> Unit) {
    val path = Path().apply(ruta)
    val k = size.minDimension / 24f
    path.transform(Matrix().apply { scale(k, k) })
    drawPath(path, color)
}

/**
 * Closed rectangle whose corners are cut by straight diagonals, r units along each side, instead
 * of arcs. Each side must be at least 2r long or the edges cross; for example, r = 2 on 6.8..17.2
 * leaves straight edges from 8.8 to 15.2.
 */
private fun Path.redondeado(x1: Float, y1: Float, x2: Float, y2: Float, r: Float) {
    moveTo(x1 + r, y1); lineTo(x2 - r, y1); lineTo(x2, y1 + r); lineTo(x2, y2 - r)
    lineTo(x2 - r, y2); lineTo(x1 + r, y2); lineTo(x1, y2 - r); lineTo(x1, y1 + r)
    close()
}

/**
 * Right-pointing triangle with its tip at (derecha, centroY); the half-height is fixed at 0.85
 * times the width rather than being a parameter.
 */
private fun Path.triangulo(izquierda: Float, centroY: Float, derecha: Float) {
    val mitad = (derecha - izquierda) * 0.85f
    moveTo(izquierda, centroY - mitad)
    lineTo(derecha, centroY)
    lineTo(izquierda, centroY + mitad)
    close()
}

/**
 * Straight segment in grid units; the round caps extend half the stroke width past each end point.
 */
private fun DrawScope.linea(x1: Float, y1: Float, x2: Float, y2: Float, trazo: Float, color: Color) {
    val k = size.minDimension / 24f
    drawLine(
        color,
        Offset(x1 * k, y1 * k),
        Offset(x2 * k, y2 * k),
        strokeWidth = trazo,
        cap = StrokeCap.Round
    )
}

/**
 * Same scaling as relleno, but outlines the path. The matrix changes the geometry before drawing,
 * so the stroke width stays in pixels and is not scaled by k a second time.
 */
private fun DrawScope.trazo(trazo: Float, color: Color, ruta: Path.() -> Unit) {
    val path = Path().apply(ruta)
    val k = size.minDimension / 24f
    path.transform(Matrix().apply { scale(k, k) })
    drawPath(
        path,
        color,
        style = Stroke(
            width = trazo,
            cap = StrokeCap.Round,
            join = StrokeJoin.Round
        )
    )
}

/**
 * Outlined circle with center and radius in grid units, drawn with the pixel stroke width.
 */
private fun DrawScope.circulo(cx: Float, cy: Float, r: Float, trazo: Float, color: Color) {
    val k = size.minDimension / 24f
    drawCircle(color, r * k, Offset(cx * k, cy * k), style = Stroke(trazo))
}

/**
 * Filled disc with its radius in grid units; on a 24px canvas k is 1, so a 1.1 dot has a 1.1px
 * radius.
 */
private fun DrawScope.punto(cx: Float, cy: Float, r: Float, color: Color) {
    val k = size.minDimension / 24f
    drawCircle(color, r * k, Offset(cx * k, cy * k))
}

/**
 * Open arc in a fixed box from 4.6 to 19.4, a circle of radius 7.4 around the grid center.
 * Compose's drawArc measures angles in degrees, starting at three o'clock and increasing
 * clockwise.
 */
private fun androidx.compose.ui.graphics.drawscope.DrawScope.arco(desde: Float, grados: Float, trazo: Float, color: Color) {
    val k = size.minDimension / 24f
    drawArc(
        color = color,
        startAngle = desde,
        sweepAngle = grados,
        useCenter = false,
        topLeft = Offset(4.6f * k, 4.6f * k),
        size = Size(14.8f * k, 14.8f * k),
        style = Stroke(width = trazo, cap = StrokeCap.Round)
    )
}

/**
 * Open chevron with arms at x ± 2.4 running from y 4.8 to 19.2, and its tip 4.2 units past x on
 * the pointing side at y 12. Here the coordinates are multiplied by k directly instead of through
 * a matrix.
 */
private fun DrawScope.punta(trazo: Float, color: Color, izquierda: Boolean, x: Float) {
    val k = size.minDimension / 24f
    val path = Path().apply {
        if (izquierda) {
            moveTo((x + 2.4f) * k, 4.8f * k)
            lineTo((x - 4.2f) * k, 12f * k)
            lineTo((x + 2.4f) * k, 19.2f * k)
        } else {
            moveTo((x - 2.4f) * k, 4.8f * k)
            lineTo((x + 4.2f) * k, 12f * k)
            lineTo((x - 2.4f) * k, 19.2f * k)
        }
    }
    drawPath(
        path, color,
        style = Stroke(trazo, cap = StrokeCap.Round, join = StrokeJoin.Round)
    )
}

/** Doble punta hacia la izquierda o hacia la derecha. */
@Composable
fun IconoDoble(
    izquierda: Boolean,
    color: Color,
    tamano: Dp,
    modifier: Modifier = Modifier,
    grosor: Float = TRAZO
) {
    // Same stroke rule as Icono. Pointing left, x values 14.6 and 20.6 put the tips at 10.4 and
    // 16.4; pointing right, 9.4 and 3.4 put them at 13.6 and 7.6, a mirror image around x = 12.
    Canvas(modifier.size(tamano)) {
        val t = (grosor * size.minDimension / 24f).coerceAtLeast(1.2f)
        punta(t, color, izquierda, if (izquierda) 14.6f else 9.4f)
        punta(t, color, izquierda, if (izquierda) 20.6f else 3.4f)
    }
}

/**
 * The roof is one open polyline, and the walls are a second subpath started by moveTo, so the two
 * are not joined.
 */
private fun DrawScope.casa(trazo: Float, color: Color) = trazo(trazo, color) {
    moveTo(3.4f, 11.2f); lineTo(12f, 4.2f); lineTo(20.6f, 11.2f)
    moveTo(5.6f, 10.4f); lineTo(5.6f, 20f); lineTo(18.4f, 20f); lineTo(18.4f, 10.4f)
}

/**
 * Two stems joined by a sloping beam. Each outlined head's right edge touches its stem: 7.4 + 2.2
 * = 9.6 and 16.6 + 2.2 = 18.8.
 */
private fun DrawScope.nota(trazo: Float, color: Color) {
    linea(9.6f, 18f, 9.6f, 6.2f, trazo, color)
    linea(9.6f, 6.2f, 18.8f, 4.6f, trazo, color)
    linea(18.8f, 4.6f, 18.8f, 15.8f, trazo, color)
    circulo(7.4f, 18f, 2.2f, trazo, color)
    circulo(16.6f, 15.8f, 2.2f, trazo, color)
}

/**
 * Two horizontal tracks, each with a filled knob at a different position.
 */
private fun DrawScope.ajustes(trazo: Float, color: Color) {
    linea(4.0f, 7.6f, 20.0f, 7.6f, trazo, color)
    linea(4.0f, 16.4f, 20.0f, 16.4f, trazo, color)
    punto(9.0f, 7.6f, 2.4f, color)
    punto(15.6f, 16.4f, 2.4f, color)
}

private fun DrawScope.lupa(trazo: Float, color: Color) {
    circulo(10.6f, 10.6f, 6.2f, trazo, color)
    linea(15.4f, 15.4f, 20.4f, 20.4f, trazo, color)
}

/**
 * Two circles of radius 4 whose centers are 9.2 apart, leaving a 1.2-unit gap between them.
 */
private fun DrawScope.eslabones(trazo: Float, color: Color) {
    circulo(7.4f, 12f, 4.0f, trazo, color)
    circulo(16.6f, 12f, 4.0f, trazo, color)
}

/**
 * Chamfered frame, a header line at y 10.4, and two posts that rise above the frame's top edge at
 * 5.6.
 */
private fun DrawScope.calendario(trazo: Float, color: Color) = trazo(trazo, color) {
    redondeado(4f, 5.6f, 20f, 20f, 2.6f)
    moveTo(4f, 10.4f); lineTo(20f, 10.4f)
    moveTo(8.6f, 3.4f); lineTo(8.6f, 7.4f)
    moveTo(15.4f, 3.4f); lineTo(15.4f, 7.4f)
}

private fun DrawScope.barras(trazo: Float, color: Color) {
    linea(6f, 20f, 6f, 13f, trazo, color)
    linea(12f, 20f, 12f, 5.6f, trazo, color)
    linea(18f, 20f, 18f, 9.4f, trazo, color)
}

/**
 * A count of exactly 2 draws a linked pair, and any other value draws the three-node layout. The
 * pair's connector runs between the circle edges: 6.6 + 3.2 = 9.8 and 17.4 - 3.2 = 14.2.
 */
private fun DrawScope.red(trazo: Float, color: Color, nodos: Int) {
    if (nodos == 2) {
        circulo(6.6f, 12f, 3.2f, trazo, color)
        circulo(17.4f, 12f, 3.2f, trazo, color)
        linea(9.8f, 12f, 14.2f, 12f, trazo, color)
    } else {
        circulo(12f, 6.4f, 3.0f, trazo, color)
        circulo(6.4f, 17.4f, 3.0f, trazo, color)
        circulo(17.6f, 17.4f, 3.0f, trazo, color)
        linea(10.6f, 9f, 7.6f, 14.8f, trazo, color)
        linea(13.4f, 9f, 16.4f, 14.8f, trazo, color)
    }
}

/**
 * The arc starts at 305° and sweeps 290°, ending at 235° and leaving a 70° opening near the top,
 * where the filled triangle drawn next sits as the arrowhead. Its box is shifted down 0.6 units,
 * so the arc is centered at (12, 12.6).
 */
private fun DrawScope.reiniciar(trazo: Float, color: Color) {
    val k = size.minDimension / 24f
    drawArc(
        color, 305f, 290f, useCenter = false,
        topLeft = Offset(4f * k, 4.6f * k),
        size = Size(16f * k, 16f * k),
        style = Stroke(trazo, cap = StrokeCap.Round)
    )
    relleno(color) {
        moveTo(12.2f, 2.0f); lineTo(17.0f, 4.9f); lineTo(11.6f, 7.4f); close()
    }
}

/**
 * Outlined trapezoid body, with a pendulum line from near the top down to a weight at its lower
 * end.
 */
private fun DrawScope.metronomo(trazo: Float, color: Color) {
    trazo(trazo, color) {
        moveTo(9.0f, 3.4f); lineTo(15.0f, 3.4f); lineTo(18.8f, 20.6f); lineTo(5.2f, 20.6f); close()
    }
    linea(12f, 6.6f, 8.2f, 18.4f, trazo, color)
    punto(8.2f, 18.4f, 1.4f, color)
}

private fun DrawScope.banderin(trazo: Float, color: Color) {
    linea(7f, 3f, 7f, 21f, trazo, color)
    relleno(color) {
        moveTo(7f, 4.2f); lineTo(19.6f, 8.2f); lineTo(7f, 12.4f); close()
    }
}

/**
 * Ring of radius 8.6 with four ticks; each tick starts 0.2 units outside the ring and runs 3 units
 * inward.
 */
private fun DrawScope.cuenta(trazo: Float, color: Color) {
    circulo(12f, 12f, 8.6f, trazo, color)
    linea(12f, 3.2f, 12f, 6.2f, trazo, color)
    linea(12f, 17.8f, 12f, 20.8f, trazo, color)
    linea(3.2f, 12f, 6.2f, 12f, trazo, color)
    linea(17.8f, 12f, 20.8f, 12f, trazo, color)
}

/**
 * The arc runs from 40° for 280°, leaving an 80° opening on the right between 320° and 40°; the
 * filled triangle at the upper right is the arrowhead. entrada adds a center dot that sets
 * BUCLE_ENTRADA apart.
 */
private fun DrawScope.bucle(trazo: Float, color: Color, entrada: Boolean) {
    arco(40f, 280f, trazo, color)
    relleno(color) { moveTo(17.4f, 2.6f); lineTo(21.4f, 6.6f); lineTo(16.4f, 8.4f); close() }
    if (entrada) punto(12f, 12f, 2.6f, color)
}

/**
 * The lid line is drawn on its own, then the body and handle are two subpaths of one outline.
 */
private fun DrawScope.papelera(trazo: Float, color: Color) {
    linea(4.4f, 6.6f, 19.6f, 6.6f, trazo, color)
    trazo(trazo, color) {
        moveTo(6.6f, 6.6f); lineTo(7.6f, 20.4f); lineTo(16.4f, 20.4f); lineTo(17.4f, 6.6f)
        moveTo(9.4f, 6.6f); lineTo(9.4f, 3.6f); lineTo(14.6f, 3.6f); lineTo(14.6f, 6.6f)
    }
}

/**
 * The front card is a chamfered square. The back card is only its visible L-shaped edge, which
 * stops 3 units short of the front card at 5.6 versus 8.6.
 */
private fun DrawScope.duplicar(trazo: Float, color: Color) = trazo(trazo, color) {
    redondeado(8.6f, 8.6f, 20.4f, 20.4f, 2.6f)
    moveTo(5.6f, 15.4f); lineTo(3.6f, 15.4f); lineTo(3.6f, 3.6f); lineTo(15.4f, 3.6f); lineTo(15.4f, 5.6f)
}

private fun DrawScope.mover(trazo: Float, color: Color) {
    linea(4.0f, 8.4f, 20.0f, 8.4f, trazo, color)
    linea(4.0f, 15.6f, 20.0f, 15.6f, trazo, color)
}

/**
 * Two cubic curves make the question hook down to y 14.2, with the dot below it.
 */
private fun DrawScope.ayuda(trazo: Float, color: Color) {
    circulo(12f, 12f, 8.6f, trazo, color)
    trazo(trazo, color) {
        moveTo(9.6f, 9.8f)
        cubicTo(9.6f, 6.6f, 14.4f, 6.6f, 14.4f, 9.8f)
        cubicTo(14.4f, 11.8f, 12f, 11.6f, 12f, 14.2f)
    }
    punto(12f, 17.2f, 1.1f, color)
}

private fun DrawScope.advertencia(trazo: Float, color: Color) {
    trazo(trazo, color) {
        moveTo(12f, 3.4f); lineTo(21.2f, 19.6f); lineTo(2.8f, 19.6f); close()
    }
    linea(12f, 9f, 12f, 14f, trazo, color)
    punto(12f, 16.8f, 1.1f, color)
}

/**
 * Check mark whose two strokes share the vertex (11, 15.2).
 */
private fun DrawScope.exito(trazo: Float, color: Color) {
    circulo(12f, 12f, 8.6f, trazo, color)
    linea(8f, 12.2f, 11f, 15.2f, trazo, color)
    linea(11f, 15.2f, 16.2f, 9.2f, trazo, color)
}

/**
 * Chamfered body outline, then a 180° arc starting at 180°; sweeping clockwise, it draws the upper
 * half of an 8-unit circle as the shackle.
 */
private fun DrawScope.candado(trazo: Float, color: Color) {
    trazo(trazo, color) { redondeado(5f, 10.6f, 19f, 20.4f, 2.4f) }
    val k = size.minDimension / 24f
    drawArc(
        color, 180f, 180f, useCenter = false,
        topLeft = Offset(8f * k, 4.6f * k),
        size = Size(8f * k, 8f * k),
        style = Stroke(trazo, cap = StrokeCap.Round)
    )
}

private fun DrawScope.reloj(trazo: Float, color: Color) {
    circulo(12f, 12f, 8.6f, trazo, color)
    linea(12f, 6.8f, 12f, 12f, trazo, color)
    linea(12f, 12f, 15.8f, 14.2f, trazo, color)
}

/**
 * Filled speaker shape, followed by an X to its right.
 */
private fun DrawScope.silencio(trazo: Float, color: Color) {
    relleno(color) {
        moveTo(4.0f, 9.4f); lineTo(8.0f, 9.4f); lineTo(12.4f, 5.4f)
        lineTo(12.4f, 18.6f); lineTo(8.0f, 14.6f); lineTo(4.0f, 14.6f); close()
    }
    linea(15.6f, 9.6f, 20.4f, 14.4f, trazo, color)
    linea(20.4f, 9.6f, 15.6f, 14.4f, trazo, color)
}

private fun DrawScope.notaEscrita(trazo: Float, color: Color) = trazo(trazo, color) {
    redondeado(4f, 4.4f, 20f, 19.6f, 2.6f)
    moveTo(7.6f, 9.2f); lineTo(16.4f, 9.2f)
    moveTo(7.6f, 13.4f); lineTo(13.6f, 13.4f)
}

private fun DrawScope.tono(trazo: Float, color: Color) {
    circulo(12f, 12f, 8.6f, trazo, color)
    linea(12f, 3.4f, 12f, 8.4f, trazo, color)
    linea(12f, 15.6f, 12f, 20.6f, trazo, color)
    punto(12f, 12f, 2.4f, color)
}

/**
 * y0 is the head end: 6.4 when pointing up and 17.6 when pointing down. Both barbs start 4.8 units
 * back along the shaft, at 11.2 or 12.8, and meet at y0.
 */
private fun DrawScope.flecha(trazo: Float, color: Color, arriba: Boolean) {
    val y0 = if (arriba) 6.4f else 17.6f
    linea(12f, y0, 12f, if (arriba) 17.6f else 6.4f, trazo, color)
    val cabeza = if (arriba) 11.2f else 12.8f
    linea(7.4f, cabeza, 12f, y0, trazo, color)
    linea(16.6f, cabeza, 12f, y0, trazo, color)
}
