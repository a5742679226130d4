/*
 * Lays out a row of five playback controls for the live screen and sizes them to fit the available
 * width. Transporte reads maxWidth from BoxWithConstraints and passes it to repartoDeLaBotonera.
 * The resulting RepartoDeLaBotonera goes to every slot and button, so the gaps, the play size, the
 * central size and the section icon size all come from one calculation. The two width properties
 * are the widths at which that calculation reaches its smallest and its full layout. LiveState
 * supplies the button state and labels, and each click goes to the caller's lambda.
 */
package dev.selvadex.feature.live

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import dev.selvadex.application.live.LiveState
import dev.selvadex.ui.Glifo
import dev.selvadex.ui.MandoConEtiqueta
import dev.selvadex.ui.MandoRedondo
import dev.selvadex.ui.Medidas

/**
 * Threshold on the growth fraction; once progreso2 reaches 0.999 or more, the section icon
 * switches to iconoPequeno.
 */
private const val PLENITUD_DE_LA_BOTONERA = 0.999f

private val REPRODUCCION_MINIMA = 58.dp
private val CENTRAL_MINIMO = Medidas.objetivo

/**
 * The same aireMini * 2 appears as margenLateral in repartoDeLaBotonera, so both width properties
 * agree with its arithmetic.
 */
internal val RELLENO_DE_LOS_MANDOS_DE_SECCION = Medidas.aireMini * 2

/**
 * At this width, the leftover after the section controls equals the minimum block plus four
 * aireMini gaps. The spacing is then aireMini when aireMini <= entreObjetivos, and the growth
 * fraction is 0. The value is recomputed on each read.
 */
val ANCHO_MINIMO_DE_LA_BOTONERA: Dp
    get() = REPRODUCCION_MINIMA +
        CENTRAL_MINIMO * 2 +
        (Medidas.objetivo + RELLENO_DE_LOS_MANDOS_DE_SECCION) * 2 +
        Medidas.aireMini * 4

/**
 * At this width the growth fraction reaches 1 and each gap is entreObjetivos, provided the full
 * block is not smaller than the minimum block. Any wider width only adds centering space.
 */
val ANCHO_DE_LA_BOTONERA_COMPLETA: Dp
    get() = Medidas.reproduccion +
        Medidas.objetivoEscenario * 2 +
        (Medidas.objetivo + RELLENO_DE_LOS_MANDOS_DE_SECCION) * 2 +
        Medidas.entreObjetivos * 4

@Composable
fun Transporte(
    live: LiveState,
    onPlayPausa: () -> Unit,
    onDetener: () -> Unit,
    onReiniciar: () -> Unit,
    onSeccionAnterior: () -> Unit,
    onSeccionSiguiente: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The row height follows the full play size plus vertical air, so it stays fixed however much
    // the play button shrinks.
    val altura = Medidas.reproduccion + Medidas.airePequeno + Medidas.aireMedio
    BoxWithConstraints(modifier.fillMaxWidth().height(altura)) {
        val botonera = repartoDeLaBotonera(maxWidth)
        // spacedBy places the computed gap between slots, and CenterHorizontally centers the group
        // once the sizes stop growing.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(botonera.espaciado, Alignment.CenterHorizontally),
            verticalAlignment = Alignment.Top,
        ) {
            // The description changes together with activo, so accessibility text says why the
            // button is disabled.
            CasillaDeMando(botonera) {
                MandoConEtiqueta(
                    glifo = Glifo.ANTERIOR,
                    etiqueta = "Sección",
                    descripcion = if (live.canGoToPreviousSection) {
                        "Sección anterior"
                    } else {
                        "Sección anterior (no hay ninguna antes)"
                    },
                    onClick = onSeccionAnterior,
                    activo = live.canGoToPreviousSection,
                    objetivo = botonera.objetivoDeSeccion,
                    tamanoIcono = botonera.iconoDeSeccion,
                )
            }

            CasillaDeMando(botonera) {
                MandoConEtiqueta(
                    glifo = Glifo.REINICIAR,
                    etiqueta = "Reiniciar",
                    descripcion = "Volver al principio de esta sección",
                    onClick = onReiniciar,
                    objetivo = botonera.objetivoCentral,
                    padding = 0.dp,
                )
            }

            // This slot is exactly botonera.reproduccion tall, while the other slots use the
            // default, which is half entreObjetivos taller. Because the Row aligns to Top, the
            // play button's center sits entreObjetivos / 4 higher than the other buttons'.
            CasillaDeMando(botonera, botonera.reproduccion) {
                MandoRedondo(
                    glifo = if (live.isPlaying) Glifo.PAUSA else Glifo.PLAY,
                    descripcion = when {
                        // isFinished is checked before isPlaying. A finished piece is therefore
                        // described as Repetir, while the glyph depends only on isPlaying.
                        live.isFinished -> "Repetir"
                        live.isPlaying -> "Pausar"
                        else -> "Reproducir"
                    },
                    onClick = onPlayPausa,
                    tamano = botonera.reproduccion,
                )
            }

            CasillaDeMando(botonera) {
                MandoConEtiqueta(
                    glifo = Glifo.ALTO,
                    etiqueta = "Detener",
                    descripcion = "Detener la ejecución y volver al principio del tema",
                    onClick = onDetener,
                    objetivo = botonera.objetivoCentral,
                    padding = 0.dp,
                )
            }

            CasillaDeMando(botonera) {
                MandoConEtiqueta(
                    glifo = Glifo.SIGUIENTE,
                    etiqueta = "Sección",
                    descripcion = if (live.canGoToNextSection) {
                        "Sección siguiente"
                    } else {
                        "Sección siguiente (es la última del repertorio)"
                    },
                    onClick = onSeccionSiguiente,
                    activo = live.canGoToNextSection,
                    objetivo = botonera.objetivoDeSeccion,
                    tamanoIcono = botonera.iconoDeSeccion,
                )
            }
        }
    }
}

/**
 * Reparte el ancho disponible entre los cinco mandos.
 *
 * - El espacio entre mandos reparte el sobrante entre los cuatro huecos y queda acotado
 *   entre `Medidas.aireMini` y `Medidas.entreObjetivos`.
 * - La reproducción y los mandos centrales crecen desde su tamaño mínimo hasta el de
 *   escenario según el ancho que quede.
 */
fun repartoDeLaBotonera(anchoDisponible: Dp): RepartoDeLaBotonera {
    // All arithmetic uses raw dp floats. objetivosConMargen is the width of both section controls,
    // which never scale.
    val margenLateral = Medidas.aireMini.value * 2f
    val objetivosConMargen = (Medidas.objetivo.value + margenLateral) * 2f
    val entreObjetivos = Medidas.entreObjetivos.value
    val aireMini = Medidas.aireMini.value
    val reproduccionMinima = REPRODUCCION_MINIMA.value
    val reproduccion = Medidas.reproduccion.value
    val centralMinimo = CENTRAL_MINIMO.value
    val objetivoEscenario = Medidas.objetivoEscenario.value

    val bloqueMinimo = centralMinimo * 2f + reproduccionMinima
    val anchoSobrante = anchoDisponible.value - objetivosConMargen

    val exceso = anchoSobrante - bloqueMinimo
    // The gaps take a quarter of the width beyond the minimum block, clamped to [aireMini,
    // entreObjetivos]. For example, an exceso of 40 gives 10 per gap before clamping, and a
    // negative exceso still yields aireMini.
    val espaciado = (exceso / 4f).coerceIn(aireMini, entreObjetivos)

    // Fracción de crecimiento de la reproducción y de los mandos centrales: usa lo que
    // queda tras los cuatro huecos entre mandos.
    val margenRestante = anchoSobrante - 4f * espaciado - bloqueMinimo
    // The denominator is the total growth from the minimum block to the full block. For example, a
    // margenRestante equal to half of it gives progreso2 = 0.5, which puts play and both central
    // controls midway between their minimum and full sizes.
    val exceso2 = margenRestante / (2f * objetivoEscenario + reproduccion - bloqueMinimo)
    val progreso2 = exceso2.coerceIn(0f, 1f)

    // Since progreso2 is within 0..1, coerceAtLeast only takes effect if the full size is below
    // the minimum.
    val reproduccionEscalada = lerp(reproduccionMinima, reproduccion, progreso2).coerceAtLeast(reproduccionMinima)

    val central = lerp(centralMinimo, objetivoEscenario, progreso2).coerceAtLeast(centralMinimo)

    return RepartoDeLaBotonera(
        reproduccion = enDp(reproduccionEscalada),
        objetivoCentral = enDp(central),
        objetivoDeSeccion = Medidas.objetivo,
        iconoDeSeccion = if (progreso2 >= PLENITUD_DE_LA_BOTONERA) Medidas.iconoPequeno else Medidas.icono,
        espaciado = enDp(espaciado),
    )
}

/**
 * Each control sits centered in a box of fixed height. The default height follows the current play
 * size.
 */
@Composable
private fun CasillaDeMando(
    botonera: RepartoDeLaBotonera,
    alto: Dp = botonera.reproduccion + Medidas.entreObjetivos / 2,
    contenido: @Composable () -> Unit,
) {
    Box(Modifier.height(alto), Alignment.Center) { contenido() }
}

private fun enDp(valor: Float): Dp = Dp(valor)

/**
 * This interpolation does no clamping of its own; the callers pass a fraction already limited to
 * 0..1.
 */
private fun lerp(desde: Float, hasta: Float, fraccion: Float): Float = desde + (hasta - desde) * fraccion
