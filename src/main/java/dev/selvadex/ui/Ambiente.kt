package dev.selvadex.ui

import android.os.Build
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.blur
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

private val DESENFOQUE_AMBIENTAL = 28.dp
// El desenfoque del sistema existe desde API 31; por debajo las formas
// orgánicas se dibujan fijas.
private val HAY_DESENFOQUE = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S

/**
 * Campo de fondo: el color de fondo de la tinta, unas manchas de luz fijas
 * y tres formas orgánicas suaves que derivan muy lentamente mediante
 * transform.
 *
 * @param animado si es falso no hay nada que "respirar": se dibuja una versión
 *   fija del mismo ambiente, sin coste de animación.
 */
@Composable
fun FondoAmbiental(
    modifier: Modifier = Modifier,
    animado: Boolean = true,
    desenfocado: Boolean = true,
    contenido: @Composable BoxScope.() -> Unit
) {
    val tinta = LocalTinta.current
    // "Reducir movimiento" apaga la deriva: las luces quedan en su lugar
    // (accesibilidad sin sacrificar el look).
    val derivaActiva = animado && LocalMovimiento.current && HAY_DESENFOQUE
    Box(modifier = modifier.fillMaxSize().background(tinta.fondo)) {
        // Only this layer is blurred. The shapes and the content are siblings, so they stay sharp.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .then(if (desenfocado) Modifier.blur(DESENFOQUE_AMBIENTAL) else Modifier)
                .drawBehind { luzDelManual(tinta) }
        )
        // Formas orgánicas: animadas solo cuando hay deriva activa;
        // si no, se dibujan fijas. Cada una tiene posición, dirección,
        // alcance y velocidad propios.
        if (derivaActiva) {
            // The three durations differ, so the shapes never move in step.
            FormaQueDeriva(
                color = tinta.formaVerde,
                centro = Offset(0.22f, 0.30f),
                radio = 0.34f,
                recorrido = Offset(1f, 0.6f),
                duracion = 28_000,
                desde = -1f
            )
            FormaQueDeriva(
                color = tinta.formaRoja,
                centro = Offset(0.80f, 0.62f),
                radio = 0.26f,
                recorrido = Offset(1f, 0.5f),
                duracion = 34_000,
                desde = 1f
            )
            FormaQueDeriva(
                color = tinta.ambienteVerdeClaro,
                centro = Offset(0.55f, 0.12f),
                radio = 0.30f,
                recorrido = Offset(1f, 0.4f),
                duracion = 41_000,
                desde = -0.6f
            )
        } else {
            // Reached when animado is false, reduced motion is on, or below API 31. Centres and
            // radii match the drifting shapes at offset zero, their midpoint.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .drawBehind { formasOrganicas(tinta) }
            )
        }
        // Drawn last so it sits above every background layer.
        contenido()
    }
}

/**
 * Una mancha orgánica suave —un disco desvanecido hacia transparente— que
 * oscila lentamente sobre el fondo. El desplazamiento va en el
 * `graphicsLayer`, sin volver a componer.
 */
@Composable
private fun FormaQueDeriva(
    color: Color,
    centro: Offset,
    radio: Float,
    recorrido: Offset,
    duracion: Int,
    desde: Float
) {
    val transicion = rememberInfiniteTransition(label = "forma-organica")
    // The value runs from desde to -desde and back, so each swing is centred on the rest position.
    // Its sign picks the starting side, and a full cycle lasts twice duracion.
    val vaiven by transicion.animateFloat(
        initialValue = desde,
        targetValue = -desde,
        animationSpec = infiniteRepeatable(
            animation = tween(duracion, easing = LinearEasing),
            repeatMode = RepeatMode.Reverse
        ),
        label = "deriva"
    )
    Box(
        modifier = Modifier
            .fillMaxSize()
            // Deriva suave: como mucho el 6% del lado de la capa.
            .graphicsLayer {
                // vaiven stays within desde and -desde, and recorrido is at most 1 here, so the
                // shift never exceeds 6% of the layer. On a 1000 px wide layer the first shape
                // moves up to ±60 px horizontally, and the third (desde -0.6) only ±36 px.
                translationX = vaiven * recorrido.x * size.width * 0.060f
                translationY = vaiven * recorrido.y * size.height * 0.060f
            }
            .drawBehind { manchaEnFraccion(color, centro, radio, corte = SIN_CORTE) }
    )
}

/** Cuatro manchas de luz fijas del ambiente: el acento, la roja y las dos
 *  verdes. */
private fun DrawScope.luzDelManual(tinta: Tinta) {
    manchaEnFraccion(
        color = tinta.acentoAmbiente,
        centro = Offset(0.12f, 0.08f),
        radioX = 0.60f,
        radioY = 0.50f
    )
    manchaEnFraccion(tinta.ambienteRojo, centro = Offset(0.92f, 0.88f), radioX = 0.45f)
    manchaEnFraccion(tinta.ambienteVerdeClaro, centro = Offset(0.85f, 0.12f), radioX = 0.40f)
    manchaEnFraccion(tinta.ambienteVerdeHondo, centro = Offset(0.10f, 0.90f), radioX = 0.35f)
}

/** Las formas orgánicas cuando no derivan: nubes de luz fijas (posiciones y
 *  alcances distintos entre sí).  */
private fun DrawScope.formasOrganicas(tinta: Tinta) {
    manchaEnFraccion(tinta.formaVerde, centro = Offset(0.22f, 0.30f), radioX = 0.34f, corte = SIN_CORTE)
    manchaEnFraccion(tinta.formaRoja, centro = Offset(0.80f, 0.62f), radioX = 0.26f, corte = SIN_CORTE)
    manchaEnFraccion(tinta.ambienteVerdeClaro, centro = Offset(0.55f, 0.12f), radioX = 0.30f, corte = SIN_CORTE)
}

/** Disco de `color` centrado en `centro` (fracciones del lienzo), de radio
 *  `radioX × max(ancho, alto)` (y `radioY` independiente cuando se estira),
 *  que muere hacia transparente a partir de `corte` del radio. */
private fun DrawScope.manchaEnFraccion(
    color: Color,
    centro: Offset,
    radioX: Float,
    radioY: Float = radioX,
    corte: Float = CORTE_DEL_MANUAL
) {
    // Radii scale with the longer side so spots stay round whatever the aspect ratio. On
    // 1080×2400, radioX 0.34 gives rx = 816 px.
    val lado = maxOf(size.width, size.height)
    val rx = lado * radioX
    val ry = lado * radioY
    // A zero-size canvas, as before layout, gives zero radii; nothing is drawn then.
    if (rx <= 0f || ry <= 0f) return
    val c = Offset(size.width * centro.x, size.height * centro.y)
    // The gradient is circular with the larger radius, and the oval only crops it. With radii
    // 0.60/0.50 and corte 0.70 the colour is gone at 0.42 of the long side, inside both semi-axes,
    // so the crop leaves no hard edge. The coercion keeps the transparent stop after the opaque
    // one and inside the gradient.
    val manchaHecha = Brush.radialGradient(
        0f to color,
        corte.coerceIn(0.01f, 1f) to Color.Transparent,
        center = c,
        radius = maxOf(rx, ry)
    )
    // Estirado en x u y cuando radioY ≠ radioX: misma textura, distinta forma.
    drawOval(
        brush = manchaHecha,
        topLeft = Offset(c.x - rx, c.y - ry),
        size = Size(rx * 2f, ry * 2f)
    )
}

// Punto del radio en que las manchas de la luz ambiental ya son transparentes.
private const val CORTE_DEL_MANUAL = 0.70f

// Ciclos lentos de las formas orgánicas, en milisegundos.
private const val DERIVA_LENTA = 28_000   // verde
private const val DERIVA_MEDIA = 34_000   // roja
private const val DERIVA_LARGA = 41_000   // verde claro

/** Sin corte: la mancha se desvanece a lo largo de todo el radio. */
private const val SIN_CORTE = 1f

/**
 * Aplicador de piel de vidrio, encadenado sobre cualquier forma. Una sola
 * receta:
 *  - relleno en degradado vertical (más intenso en `fuerte`),
 *  - brillo superior,
 *  - filo de luz y borde hairline,
 *  - destello de vidrio,
 *  - `destacada`: borde de acento.
 */
@Composable
fun Modifier.pielDeVidrio(
    forma: Shape = RoundedCornerShape(Medidas.radioTarjeta),
    radio: Dp = Medidas.radioTarjeta,
    fuerte: Boolean = false,
    destacada: Boolean = false
): Modifier {
    val tinta = LocalTinta.current
    val inicio = if (fuerte) tinta.vidrioFuerte else tinta.vidrio
    val fin = tinta.vidrio
    // Clipping first keeps the fill, glow and highlight inside the shape.
    return this
        .clip(forma)
        .drawBehind {
            // Without fuerte both ends are tinta.vidrio, so the fill is flat.
            drawRect(
                brush = Brush.verticalGradient(
                    listOf(inicio, fin)
                )
            )
        }
        .brilloSuperior(0.35f)
        .filoDeLuz(tinta.luz, radio)
        .border(Medidas.hairline, tinta.bordeVidrio, forma)
        .destelloDeVidrio(forma, radio)
        .then(if (destacada) Modifier.bordeDeAcento(forma, radio) else Modifier)
}
