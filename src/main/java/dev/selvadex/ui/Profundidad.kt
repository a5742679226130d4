package dev.selvadex.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import kotlin.math.max

// ─────────────────────────────────────────────────────────────────────────────
// Primitivas de profundidad: modificadores que dibujan superficies, filos de
// luz, halos, brillos y bordes/resplandores de acento.
//
// Los colores se leen de `LocalTinta.current` (claro/oscuro).
// ─────────────────────────────────────────────────────────────────────────────

/** Filo de luz: el pixel superior iluminado que da grosor a una superficie. */
fun Modifier.filoDeLuz(color: Color, radio: Dp = Medidas.radioCampo): Modifier =
    drawWithContent {
        drawContent()
        // Content is drawn first so the light edge lands on top of it.
        val fin = radio.toPx().coerceAtMost(size.width / 4f)
        // y = 0.5 centres the 1px stroke on the top pixel row so it is not split across two rows.
        drawLine(
            color = color,
            start = Offset(fin, 0.5f),
            end = Offset(size.width - fin, 0.5f),
            strokeWidth = 1f,
        )
    }

/**
 * Superficie elevada sobre el fondo: recorte + fondo + filo de luz arriba
 * (opcional con [luz]).
 */
@Composable
fun Modifier.elevada(
    color: Color = LocalTinta.current.superficie,
    forma: Shape = RoundedCornerShape(Medidas.radioCampo),
    radio: Dp = Medidas.radioCampo,
    luz: Boolean = true,
): Modifier = this
    .clip(forma)
    .background(color)
    .then(if (luz) Modifier.filoDeLuz(LocalTinta.current.luz, radio) else Modifier)

/**
 * "Hoja" inferior: superficie con un filo de luz en su borde superior y
 * relleno para la barra de navegación.
 */
@Composable
fun Modifier.superficieDeHoja(
    forma: Shape = RoundedCornerShape(Medidas.radioHoja, Medidas.radioHoja, 0.dp, 0.dp),
    radio: Dp = Medidas.radioHoja,
): Modifier = this
    .clip(forma)
    .navigationBarsPadding()
    .background(LocalTinta.current.superficie)
    .filoDeLuz(LocalTinta.current.luz, radio)

/** Halo radial difuso (luz ambiente) centrado en [centro] (0..1). */
@Composable
fun Modifier.halo(
    color: Color = LocalTinta.current.halo,
    fraccionDelAncho: Float = 0.75f,
    centro: Offset = Offset(0.5f, 0f),
): Modifier = drawBehind {
    // Example: 300×200 at 0.75 gives a 225px radius.
    val radio = max(size.width, size.height) * fraccionDelAncho
    // A zero-sized node or a non-positive fraction gives radius 0 or less, which a radial gradient
    // cannot take, so nothing is drawn.
    if (radio <= 0f) return@drawBehind
    drawRect(
        brush = Brush.radialGradient(
            colors = listOf(color, Color.Transparent),
            center = Offset(size.width * centro.x, size.height * centro.y),
            radius = radio,
        ),
    )
}

/**
 * Brillo interno superior: un degradado vertical del color de luz (con su alfa
 * escalado por [fuerza]) a transparente en el 60 % superior. Se dibuja
 * DEBAJO del contenido.
 */
@Composable
fun Modifier.brilloSuperior(fuerza: Float = 0.5f): Modifier {
    // The local is read here in composition, since the draw lambda cannot read it.
    val luz = LocalTinta.current.luz
    // Example: light alpha 0.4 with fuerza 0.5 gives 0.2. Out-of-range fuerza is clamped, never
    // amplified.
    val alfa = luz.alpha * fuerza.coerceIn(0f, 1f)
    return drawBehind {
        drawRect(
            brush = Brush.verticalGradient(
                colors = listOf(luz.copy(alpha = alfa), Color.Transparent),
                startY = 0f,
                endY = size.height * 0.6f,
            ),
        )
    }
}

/** Superficie iluminada: fondo [abajo] con una veta superior en [arriba] que
 *  se desvanece a transparente en el 55 % superior, más filo de luz. */
@Composable
fun Modifier.superficieIluminada(
    arriba: Color = LocalTinta.current.superficieDestacada,
    abajo: Color = LocalTinta.current.superficieDestacada,
    forma: Shape = RoundedCornerShape(Medidas.radioTarjeta),
    radio: Dp = Medidas.radioTarjeta,
): Modifier {
    val t = LocalTinta.current
    return this
        .clip(forma)
        .background(abajo)
        .drawBehind {
            // Runs inside background's content pass, so the streak paints over the base colour.
            drawRect(
                brush = Brush.verticalGradient(
                    colors = listOf(arriba, Color.Transparent),
                    startY = 0f,
                    endY = size.height * 0.55f,
                ),
            )
        }
        .filoDeLuz(t.luz, radio)
}

/**
 * Panel de vidrio: sombra + superficie + brillo interno + filo de luz + borde
 * fino. [nivel] fija la superficie y la altura de la sombra
 * (APOYADA < FLOTANTE < INTERRUPTORA); INTERRUPTORA o [destacada] añaden el
 * borde de acento.
 */
@Composable
fun Modifier.vidrio(
    nivel: Elevacion = Elevacion.APOYADA,
    forma: Shape = RoundedCornerShape(Medidas.radioTarjeta),
    radio: Dp = Medidas.radioTarjeta,
    destacada: Boolean = false,
): Modifier {
    val t = LocalTinta.current
    // FLOTANTE and INTERRUPTORA share a surface; only the shadow and the accent border tell them
    // apart.
    val superficie = when (nivel) {
        Elevacion.APOYADA -> t.superficie
        Elevacion.FLOTANTE, Elevacion.INTERRUPTORA -> t.superficieAlta
    }
    val sombra = when (nivel) {
        Elevacion.APOYADA -> 16.dp
        Elevacion.FLOTANTE -> 30.dp
        Elevacion.INTERRUPTORA -> 56.dp
    }
    // Shadow uses a quarter of the level (16, 30 and 56dp give 4, 7.5 and 14dp). It comes before
    // the clip so the clip does not cut it off.
    return this
        .shadow(elevation = sombra / 4f, shape = forma, clip = false)
        .clip(forma)
        .background(superficie)
        .brilloSuperior()
        .filoDeLuz(t.luz, radio)
        .border(Medidas.hairline, t.borde, forma)
        .then(if (destacada || nivel == Elevacion.INTERRUPTORA) Modifier.bordeDeAcento(forma, radio) else Modifier)
}

/**
 * Destello de vidrio: una diagonal de luz blanca que cruza el panel desde la
 * esquina superior izquierda, con alfa [fuerza].
 */
@Composable
fun Modifier.destelloDeVidrio(
    forma: Shape = RoundedCornerShape(Medidas.radioTarjeta),
    radio: Dp = Medidas.radioTarjeta,
    fuerza: Float = 0.18f,
): Modifier {
    // Clamped so the white highlight stays a valid alpha.
    val a = fuerza.coerceIn(0f, 1f)
    return this
        .clip(forma)
        .drawBehind {
            drawRect(
                brush = Brush.linearGradient(
                    colors = listOf(Color.White.copy(alpha = a), Color.Transparent),
                    start = Offset.Zero,
                    end = Offset(size.width * 0.9f, size.height * 0.9f),
                ),
            )
        }
}

/** Borde de acento: trazo redondeado con el degradado de acento, dibujado
 *  encima del contenido. */
@Composable
fun Modifier.bordeDeAcento(
    forma: Shape = RoundedCornerShape(Medidas.radioBoton),
    radio: Dp = Medidas.radioBoton,
): Modifier = drawWithContent {
    drawContent()
    val r = radio.toPx()
    drawRoundRect(
        brush = Vidrio.degradadoDeAcento,
        cornerRadius = CornerRadius(r, r),
        style = Stroke(width = Medidas.filoDeBoton.toPx()),
    )
}

/** Resplandor suave alrededor del borde de acento; [intenso] añade una segunda
 *  capa más ancha. [destructivo] lo pinta rojo (acción peligrosa). */
@Composable
fun Modifier.resplandorDeAcento(
    forma: Shape = RoundedCornerShape(Medidas.radioBoton),
    radio: Dp = Medidas.radioBoton,
    intenso: Boolean = false,
    destructivo: Boolean = false,
): Modifier = drawBehind {
    val capas = if (intenso) 2 else 1
    repeat(capas) { i ->
        val expansion = if (i == 0) 6.dp.toPx() else 12.dp.toPx()
        // destructivo overrides both layers, so an intense destructive glow is red twice.
        val color = when {
            destructivo -> Vidrio.resplandorRojo
            i == 0 -> Vidrio.resplandorVerde
            else -> Vidrio.resplandorVerdeLejos
        }
        // The rect grows by expansion/2 on each side and the stroke is expansion wide, so the glow
        // runs from the original edge outward. With 6dp it runs 0 to 6dp out, and with 12dp 0 to
        // 12dp out. The corner grows by the same half so the arcs stay concentric.
        drawRoundRect(
            color = color,
            topLeft = Offset(-expansion / 2f, -expansion / 2f),
            size = Size(size.width + expansion, size.height + expansion),
            cornerRadius = CornerRadius(radio.toPx() + expansion / 2f),
            style = Stroke(width = expansion),
        )
    }
}
