package dev.selvadex.feature.live

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp
import dev.selvadex.application.live.LiveBeat
import dev.selvadex.application.live.LivePreCount
import dev.selvadex.application.live.LiveState
import dev.selvadex.application.live.beats
import dev.selvadex.application.live.currentChord
import dev.selvadex.domain.music.ChordSymbol
import dev.selvadex.domain.music.desplazamientoEnElPulso
import dev.selvadex.ui.LocalTinta
import dev.selvadex.ui.Medidas
import dev.selvadex.ui.Tipografia

/**
 * Piso absoluto por debajo del cual el cifrado no puede achicarse.
 */
const val ESCALA_MINIMA_ABSOLUTA: Float = 0.30f

/**
 * Por debajo de esto la letra deja de ser legible y conviene apilar el símbolo
 * (ver [exigeApilar]).
 */
const val ESCALA_MINIMA_LEGIBLE: Float = 0.62f

/**
 * Tamaño mínimo del cifrado en el modo directo.
 */
private val TAMANO_MINIMO: Dp = 96.dp

/**
 * Muestra el cifrado del acorde que **se está tocando**.
 *
 * @param altoDeRaiz cuánto tiene que medir la raíz; nunca menos que [TAMANO_MINIMO].
 * @param anchoDisponible el ancho **útil** de la fila; el símbolo se achica para
 *   caber en él.
 */
@Composable
fun Cifrado(
    live: LiveState,
    altoDeRaiz: Dp,
    anchoDisponible: Dp,
    color: Color,
    modifier: Modifier = Modifier,
) {
    val medidor = rememberTextMeasurer()
    val anchoPx = with(LocalDensity.current) { anchoDisponible.toPx() }
    val actual = live.currentChord
    // This is keyed on the symbol text only, so it is parsed again only when the chord text
    // changes.
    val partes = remember(actual?.symbol) { partesDe(actual?.symbol) }

    // La raíz se dibuja a la base; extensión y bajo, al 42% de ella.
    val base = maxOf(altoDeRaiz, TAMANO_MINIMO)
    // The root size is never below 96 dp. For example, an altoDeRaiz of 60 dp still gives a 96 sp
    // root.
    val rasgoRaiz = estiloDeCifrado(base)
    // The suffix size is 42% of the base. At the 96 dp floor that is about 40 sp.
    val rasgoSufijo = estiloDeCifrado(base * 0.42f)

    // Both styles derive from base, so keying on base also covers them.
    val escala = remember(partes, anchoPx, base) {
        escalaQueCabe(medidor, partes, anchoPx, rasgoRaiz, rasgoSufijo)
    }

    // The gap between root and suffixes is 2% of base times the scale, and never under 2 dp. For
    // example, 96 dp at a scale of 0.5 gives 0.96 dp, which is raised to 2 dp.
    Row(
        modifier =
            modifier.semantics(mergeDescendants = false) {
                // The description reads the full symbol text, not the split parts.
                contentDescription =
                    if (partes.vacio) {
                        "Sin cifrado"
                    } else {
                        "Acorde actual: ${live.currentChord?.symbol.orEmpty()}"
                    }
            },
        horizontalArrangement = Arrangement.spacedBy((base * 0.02f * escala).coerceAtLeast(2.dp)),
        verticalAlignment = Alignment.Top,
    ) {
        // An empty symbol makes escalaQueCabe return 1, so the dash is drawn at full root size.
        if (partes.vacio) {
            Text(
                "—",
                color = LocalTinta.current.textoMuted,
                maxLines = 1,
                style = conEscala(rasgoRaiz, escala),
            )
        } else {
            // La raíz va grande; extensión y bajo se apilan a su lado, más chicos.
            Text(partes.raiz, color = color, maxLines = 1, style = conEscala(rasgoRaiz, escala))
            // The suffix column exists only when there is an extension or a bass.
            if (partes.extension.isNotEmpty() || partes.bajo != null) {
                // The top offset is 6% of base, scaled. At 96 dp and scale 1 that is about 5.8 dp.
                Column(
                    modifier = Modifier.padding(top = base * 0.06f * escala),
                    verticalArrangement = Arrangement.spacedBy(0.dp),
                    horizontalAlignment = Alignment.Start,
                ) {
                    if (partes.extension.isNotEmpty()) {
                        Text(
                            partes.extension,
                            color = color,
                            maxLines = 1,
                            style = conEscala(rasgoSufijo, escala),
                        )
                    }
                    // partesDe removed the slash, so it is added back here.
                    if (partes.bajo != null) {
                        Text(
                            "/${partes.bajo}",
                            color = color,
                            maxLines = 1,
                            style = conEscala(rasgoSufijo, escala),
                        )
                    }
                }
            }
        }
    }
}

/**
 * Fila con una celda por pulso: el acorde que entra en cada uno, su número y una
 * barra de avance. Marca el pulso en curso y el del próximo cambio.
 */
@Composable
fun FilaDePulsos(
    live: LiveState,
    alto: Dp,
    modifier: Modifier = Modifier,
) {
    val tinta = LocalTinta.current
    val beats = live.beats
    // With no beats the row is not drawn at all.
    if (beats.isEmpty()) return

    // Fracción del pulso en curso que ya pasó, según la posición dentro del compás.
    val unidadesPorPulso = live.grouping.pulsoEnUnidades.coerceAtLeast(1)
    // If mtuPerMeasure is zero or less, the upper bound is forced to 0 so that coerceIn never gets
    // a maximum below its minimum, which would throw. The position then lands on 0.
    val posicion = live.mtuInMeasure.coerceIn(0, (live.grouping.mtuPerMeasure - 1).coerceAtLeast(0))
    // This is the fraction of the current pulse already played. The pulse length is forced to at
    // least one unit, so this never divides by zero. For example, with 4 units per pulse and an
    // offset of 1 within the pulse, the fraction is 0.25.
    val avanceActual = live.grouping.desplazamientoEnElPulso(posicion).toFloat() / unidadesPorPulso
    // This finds the first upcoming change that is neither current nor past. If there is none it
    // gives -1, which matches no cell index, so no cell is marked.
    val siguienteCambio = beats.indexOfFirst { it.isChange && !it.isCurrent && !it.isPast }

    Row(
        modifier =
            modifier
                .fillMaxWidth()
                .height(alto.coerceAtLeast(Medidas.celdaDePulso))
                .semantics {
                    contentDescription = "Pulso ${live.pulse} de ${live.pulseCount}"
                },
        horizontalArrangement = Arrangement.spacedBy(Medidas.airePequeno),
    ) {
        beats.forEachIndexed { indice, pulso ->
            CeldaDePulso(
                pulso = pulso,
                avance =
                    when {
                        // Past cells show a full bar and future cells an empty one.
                        pulso.isCurrent -> avanceActual
                        pulso.isPast -> 1f
                        else -> 0f
                    },
                colorDeAvance =
                    when {
                        pulso.isCurrent -> tinta.acento
                        pulso.isPast -> tinta.progreso
                        else -> tinta.bordeFuerte
                    },
                esSiguienteCambio = indice == siguienteCambio,
                modifier = Modifier.weight(1f),
            )
        }
    }
}

/**
 * Fila de la cuenta previa: una casilla por pulso de la cuenta, resaltando el actual.
 */
@Composable
fun FilaDeCuenta(
    cuenta: LivePreCount,
    alto: Dp,
    modifier: Modifier = Modifier,
) {
    val tinta = LocalTinta.current
    Column(
        modifier =
            modifier
                .fillMaxWidth()
                .height(alto.coerceAtLeast(Medidas.celdaDePulso)),
        verticalArrangement = Arrangement.spacedBy(Medidas.aireMini + 2.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text("Cuenta previa", color = tinta.acento, maxLines = 1, style = Tipografia.overline)
        Row(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .weight(1f)
                    .semantics {
                        contentDescription = "Cuenta previa: pulso ${cuenta.pulse} de ${cuenta.total}"
                    },
            horizontalArrangement = Arrangement.spacedBy(Medidas.airePequeno),
        ) {
            // If total is below 1 the range is empty and no boxes are drawn.
            for (numero in 1..cuenta.total) {
                val esActual = numero == cuenta.pulse
                // Pulses numbered before the current one are shown as already counted.
                val yaPaso = numero < cuenta.pulse
                val forma = RoundedCornerShape(Medidas.radioPequeno)
                Box(
                    modifier =
                        Modifier
                            .weight(1f)
                            .fillMaxHeight()
                            .clip(forma)
                            .background(if (esActual) tinta.acentoSuave else tinta.superficie)
                            .then(if (esActual) Modifier.border(1.dp, tinta.acento, forma) else Modifier),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(
                        numero.toString(),
                        color =
                            when {
                                esActual -> tinta.acento
                                yaPaso -> tinta.progreso
                                else -> tinta.textoSecundario
                            },
                        maxLines = 1,
                        style = Tipografia.cifrado,
                    )
                }
            }
        }
    }
}

/** Una celda de [FilaDePulsos]. */
@Composable
private fun CeldaDePulso(
    pulso: LiveBeat,
    avance: Float,
    colorDeAvance: Color,
    esSiguienteCambio: Boolean,
    modifier: Modifier = Modifier,
) {
    val tinta = LocalTinta.current
    val enCurso = pulso.isCurrent
    val forma = RoundedCornerShape(Medidas.radioPequeno)
    val inicio = pulso.chordsEnElPulso.firstOrNull()
    // Posición del cambio dentro del compás cuando no cae justo en el pulso o hay más de uno.
    val posicion =
        when {
            inicio == null -> null
            // The position is shown 1-based. For example, mtuInMeasure 6 with two hidden changes
            // reads "pos 7 +2".
            pulso.cambiosOcultos > 0 -> "pos ${inicio.mtuInMeasure + 1} +${pulso.cambiosOcultos}"
            // This is shown only when the first change does not start on the pulse itself.
            !inicio.entraEnElPulso -> "pos ${inicio.mtuInMeasure + 1}"
            else -> null
        }

    Column(
        modifier =
            modifier
                .fillMaxHeight()
                .clip(forma)
                .background(if (enCurso) tinta.acentoSuave else tinta.superficie)
                .then(
                    when {
                        // The current-pulse border takes priority over the next-change border.
                        enCurso -> Modifier.border(1.5.dp, tinta.acento, forma)
                        esSiguienteCambio -> Modifier.border(1.5.dp, tinta.progreso, forma)
                        else -> Modifier.border(Medidas.hairline, tinta.bordeFuerte, forma)
                    },
                ).semantics {
                    contentDescription =
                        buildString {
                            append("Pulso ")
                            append(pulso.index)
                            if (inicio != null) {
                                append(": cambia a ").append(inicio.cifrado)
                                if (!inicio.entraEnElPulso) {
                                    append(" en la posición ").append(inicio.mtuInMeasure + 1)
                                    append(" del compás")
                                }
                                if (pulso.cambiosOcultos > 0) {
                                    append(", y ").append(pulso.cambiosOcultos)
                                    // This picks the singular or plural form from the hidden
                                    // count.
                                    append(if (pulso.cambiosOcultos == 1) " cifrado más" else " cifrados más")
                                    append(" dentro del pulso")
                                }
                            } else {
                                append(": sin cambio de cifrado")
                            }
                        }
                }.padding(horizontal = Medidas.airePequeno, vertical = Medidas.aireMini + 2.dp),
        verticalArrangement = Arrangement.SpaceBetween,
    ) {
        Box(
            modifier = Modifier.fillMaxWidth().weight(1f),
            contentAlignment = Alignment.Center,
        ) {
            val acorde = pulso.startChord
            Text(
                acorde ?: "·",
                color =
                    when {
                        // A missing chord is checked first, so it stays muted even in the current
                        // cell.
                        acorde == null -> tinta.textoMuted
                        enCurso -> tinta.acento
                        esSiguienteCambio -> tinta.progreso
                        pulso.isPast -> tinta.textoSecundario
                        else -> tinta.textoPrincipal
                    },
                maxLines = 1,
                style = Tipografia.cifrado,
            )
        }
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                pulso.index.toString(),
                color = if (enCurso) tinta.acento else tinta.textoSecundario,
                maxLines = 1,
                style = Tipografia.cifra,
            )
            if (posicion != null) {
                Spacer(Modifier.width(Medidas.aireMini))
                Text(
                    posicion,
                    color = if (enCurso) tinta.acento else tinta.textoMuted,
                    maxLines = 1,
                    style = Tipografia.mini,
                )
            }
        }
        // Barra de avance dentro del pulso.
        Box(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .height(3.dp)
                    .clip(RoundedCornerShape(Medidas.radioPildora))
                    .background(tinta.borde),
        ) {
            // The bar fraction is clamped to 0..1 before it sets the width.
            Box(
                Modifier
                    .fillMaxWidth(avance.coerceIn(0f, 1f))
                    .fillMaxHeight()
                    .background(colorDeAvance),
            )
        }
    }
}

/**
 * ¿El acorde del pulso en curso cambia en ese pulso? Sin pulso en curso, `true`.
 */
fun LiveState.entraAhora(): Boolean = beats.firstOrNull { it.isCurrent }?.isChange ?: true

/**
 * Tamaño de letra con el que la raíz ocupa el 90% de [altoUtilPx], entre el
 * tamaño de [estilo] y el triple de él.
 */
fun tamanoQueLlenaElAlto(
    medidor: TextMeasurer,
    partes: Partes,
    altoUtilPx: Float,
    estilo: TextStyle,
): Float {
    var tamano = estilo.fontSize.value
    // If there is nothing to draw, no height, or a size not above zero, nothing is measured and
    // the style's size is returned as is.
    if (!partes.vacio && altoUtilPx > 0f && tamano > 0f) {
        val alto =
            medidor.measure(
                AnnotatedString(partes.raiz),
                estilo,
                softWrap = false,
                maxLines = 1,
                constraints = Constraints(maxWidth = Int.MAX_VALUE),
            ).size.height.toFloat()
        if (alto > 0f) {
            // The size is scaled so the root takes 90% of the usable height, then clamped between
            // the style's size and three times it, so it never shrinks. For example, a 40 size
            // measuring 50 px in 200 px gives 144, which is clamped to 120.
            tamano = (0.9f * altoUtilPx / alto * tamano).coerceIn(tamano, 3f * tamano)
        }
    }
    return tamano
}

/**
 * Medidas de un cifrado en un tamaño fijo.
 *
 * [anchoTotalPx] es todo el símbolo, sufijos incluidos.
 * [altoDeLaRaizPx] es el alto de la raíz sola.
 */

/** Mide [partes] con la misma letra que se va a dibujar. */
fun medirCifrado(
    medidor: TextMeasurer,
    partes: Partes,
    raiz: TextStyle,
    sufijo: TextStyle,
): MedidasDelCifrado {
    // Zero sizes make escalaDelCifrado fall back to a scale of 1.
    if (partes.vacio) return MedidasDelCifrado(0f, 0f)
    val medidaRaiz =
        medidor.measure(
            AnnotatedString(partes.raiz),
            raiz,
            softWrap = false,
            maxLines = 1,
            constraints = Constraints(maxWidth = Int.MAX_VALUE),
        )
    // Extensión y bajo van apilados junto a la raíz: cuenta el más ancho de los dos.
    val medidaExtension =
        partes.extension.takeIf { it.isNotEmpty() }?.let {
            medidor.measure(
                AnnotatedString(it),
                sufijo,
                softWrap = false,
                maxLines = 1,
                constraints = Constraints(maxWidth = Int.MAX_VALUE),
            )
        }
    val medidaBajo =
        partes.bajo?.let {
            medidor.measure(
                AnnotatedString("/$it"),
                sufijo,
                softWrap = false,
                maxLines = 1,
                constraints = Constraints(maxWidth = Int.MAX_VALUE),
            )
        }
    val anchoSufijo = maxOf(medidaExtension?.size?.width ?: 0, medidaBajo?.size?.width ?: 0)
    return MedidasDelCifrado(
        anchoTotalPx = (medidaRaiz.size.width + anchoSufijo).toFloat(),
        altoDeLaRaizPx = medidaRaiz.size.height.toFloat(),
    )
}

/**
 * Escala a la que el símbolo entra dentro del recuadro, o `1f` si falta con qué
 * medir. Limitada por el **ancho** y por la **altura de la raíz**, entre 0.3 y 3.
 */
fun escalaDelCifrado(
    medidas: MedidasDelCifrado,
    anchoDisponiblePx: Float,
    altoDisponiblePx: Float,
    margenAncho: Float = 0.94f,
    margenAlto: Float = 0.86f,
): Float {
    // Any size of zero or less means there is nothing to divide by, so the scale stays at 1.
    if (medidas.anchoTotalPx <= 0f ||
        medidas.altoDeLaRaizPx <= 0f ||
        anchoDisponiblePx <= 0f ||
        altoDisponiblePx <= 0f
    ) {
        return 1f
    }
    // The tighter of the width and height limits wins. For example, width 1000·0.94/500 gives 1.88
    // and height 400·0.86/200 gives 1.72, so the result is 1.72.
    return minOf(
        anchoDisponiblePx * margenAncho / medidas.anchoTotalPx,
        altoDisponiblePx * margenAlto / medidas.altoDeLaRaizPx,
    ).coerceIn(ESCALA_MINIMA_ABSOLUTA, 3f)
}

/**
 * ¿El símbolo, puesto lado a lado, tendría que achicarse por debajo de
 * [ESCALA_MINIMA_LEGIBLE] para entrar a lo ancho?
 */
fun exigeApilar(
    medidas: MedidasDelCifrado,
    anchoLadoALadoPx: Float,
    margenAncho: Float = 0.94f,
): Boolean =
    medidas.anchoTotalPx > 0f &&
        anchoLadoALadoPx > 0f &&
        anchoLadoALadoPx * margenAncho / medidas.anchoTotalPx < ESCALA_MINIMA_LEGIBLE

/** Estilo del cifrado a `alto` puntos, en la tipografía del acorde. */
private fun estiloDeCifrado(alto: Dp): TextStyle =
    TextStyle(
        fontFamily = Tipografia.acordeMaximo.fontFamily,
        fontWeight = FontWeight.ExtraBold,
        fontSize = alto.value.sp,
        letterSpacing = (-0.03).em,
        lineHeight = (1.05f * alto.value).sp,
    )

/** El mismo estilo, achicado por [escala] (proporcional en tamaño y en interlínea). */
private fun conEscala(
    estilo: TextStyle,
    escala: Float,
): TextStyle =
    estilo.copy(
        fontSize = estilo.fontSize * escala,
        lineHeight = estilo.lineHeight * escala,
    )

/**
 * Descompone "Am7/G" en sus partes. Si no parsea (símbolo raro), lo deja entero
 * en `raiz`.
 */
fun partesDe(simbolo: String?): Partes {
    // Null, empty or whitespace-only input gives the empty parts. Callers check vacio rather than
    // the strings.
    if (simbolo.isNullOrBlank()) return Partes("", "", null, vacio = true)
    val sym = simbolo.trim()
    val parsed = ChordSymbol.parseOrNull(sym)
    val raiz = parsed?.root
    // If the symbol fails to parse, or the trimmed text does not start with the parsed root, the
    // whole trimmed symbol is kept as the root and no suffix parts are produced.
    if (raiz == null || !sym.startsWith(raiz)) return Partes(sym, "", null, vacio = false)

    val resto = sym.removePrefix(raiz)
    // Only the last slash splits off the bass. If the text after the root is "7/G", the extension
    // is "7" and the bass is "G". A trailing slash leaves an empty, non-null bass, which is still
    // drawn as "/".
    val slash = resto.lastIndexOf('/')
    return if (slash >= 0) {
        Partes(raiz, resto.substring(0, slash), resto.substring(slash + 1), vacio = false)
    } else {
        Partes(raiz, resto, null, vacio = false)
    }
}

/**
 * Escala con la que la raíz ocupa el 80% de [altoDisponiblePx], entre 1 y 2.2.
 */
fun escalaQueLlenaElAlto(
    medidor: TextMeasurer,
    partes: Partes,
    altoDisponiblePx: Float,
    estilo: TextStyle,
): Float {
    if (partes.vacio || altoDisponiblePx <= 0f) return 1f
    val alto =
        medidor.measure(
            AnnotatedString(partes.raiz),
            estilo,
            softWrap = false,
            maxLines = 1,
            constraints = Constraints(maxWidth = Int.MAX_VALUE),
        ).size.height.toFloat()
    // A zero-height measure would divide by zero, so the scale stays at 1.
    if (alto <= 0f) return 1f
    // For example, 300 px available and a 100 px root gives 2.4, which is clamped to 2.2. Below 1
    // is never returned, so this only enlarges.
    return (0.80f * altoDisponiblePx / alto).coerceIn(1f, 2.2f)
}

/**
 * Escala a la que la raíz, con extensión y bajo apilados a su lado, cabe en el 92% de
 * [anchoDisponiblePx], entre [ESCALA_MINIMA_ABSOLUTA] y 1.
 */
fun escalaQueCabe(
    medidor: TextMeasurer,
    partes: Partes,
    anchoDisponiblePx: Float,
    raiz: TextStyle,
    sufijo: TextStyle,
): Float {
    // An empty symbol or no width keeps the scale at 1.
    if (partes.vacio || anchoDisponiblePx <= 0f) return 1f
    val medidaRaiz = medidor.measure(AnnotatedString(partes.raiz), raiz, softWrap = false, maxLines = 1)
    val medidaExtension =
        partes.extension.takeIf { it.isNotEmpty() }?.let {
            medidor.measure(AnnotatedString(it), sufijo, softWrap = false, maxLines = 1)
        }
    val medidaBajo =
        partes.bajo?.let {
            medidor.measure(AnnotatedString("/$it"), sufijo, softWrap = false, maxLines = 1)
        }
    // Extension and bass are stacked, so only the wider of the two is added to the root.
    val anchoTotal =
        (medidaRaiz.size.width + maxOf(medidaExtension?.size?.width ?: 0, medidaBajo?.size?.width ?: 0)).toFloat()
    if (anchoTotal <= 0f) return 1f
    // For example, 500 px available and 800 px of text gives 0.575. The upper clamp at 1 means the
    // symbol only ever shrinks here, never grows.
    val escala = 0.92f * anchoDisponiblePx / anchoTotal
    return escala.coerceIn(ESCALA_MINIMA_ABSOLUTA, 1f)
}
