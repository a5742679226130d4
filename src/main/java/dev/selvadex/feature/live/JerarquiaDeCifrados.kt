/*
 * Shows the chord now playing and the next one as two stacked cards in a live view, taking both
 * from the LiveState it receives. JerarquiaDeCifrados chooses each card's height, its texts and
 * its accessibility descriptions. It also decides whether the next card gets a circular countdown.
 * BloqueDeCifrado then measures its own constraints and sizes the chord symbol to fit the space
 * left after the label, the optional suffix and the countdown ring. The ring goes beside the
 * symbol, or above it when the symbol does not fit beside it.
 */
package dev.selvadex.feature.live

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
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
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import dev.selvadex.application.live.LiveState
import dev.selvadex.application.live.currentChord
import dev.selvadex.application.live.nextChord
import dev.selvadex.application.live.nextChordChange
import dev.selvadex.ui.LocalTinta
import dev.selvadex.ui.Medidas
import dev.selvadex.ui.Tipografia

/**
 * La jerarquía central del directo: el acorde actual arriba y el que viene debajo, cada
 * uno en su tarjeta. Cada cifrado elige su tamaño midiendo el texto contra el hueco que
 * tiene; el siguiente lleva la cuenta atrás circular cuando hay un cambio en camino.
 */
@Composable
fun JerarquiaDeCifrados(
    live: LiveState,
    modifier: Modifier = Modifier,
    cuandoEntra: String?,
    modifierDelActual: Modifier = Modifier,
) {
    // The palette, the current chord and the next chord are read once here and shared by both
    // cards.
    val tinta = LocalTinta.current
    val current = live.currentChord
    val next = live.nextChord

    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(Medidas.airePequeno),
    ) {
        // Un bloque sin acorde se queda en un alto fijo; si los dos tienen acorde, reparten
        // el alto por peso.
        val weightActual = when {
            // With both chords present, weights 200 and 250 split the free height about 44% to the
            // current card and 56% to the next one. When only one card has a chord, that card
            // takes weight 1 and fills everything outside the other card's fixed 72dp.
            current == null -> Modifier.height(ALTO_DE_TARJETA_VACIA)
            next == null -> Modifier.weight(1f)
            else -> Modifier.weight(PROPORCION_DE_LA_TARJETA_ACTUAL)
        }
        val weightSiguiente = when {
            next == null -> Modifier.height(ALTO_DE_TARJETA_VACIA)
            current == null -> Modifier.weight(1f)
            else -> Modifier.weight(PROPORCION_DE_LA_TARJETA_QUE_VIENE)
        }
        BloqueDeCifrado(
            rotulo = "ACORDE ACTUAL",
            cifrado = current?.symbol,
            vacio = "Sin cifrado escrito".takeIf { current == null },
            estiloRaiz = Tipografia.ACORDE_ACTUAL,
            colorRotulo = tinta.acento,
            colorCifrado = tinta.textoPrincipal,
            superficieConCifrado = tinta.superficie,
            modifier = modifierDelActual.then(weightActual),
            colorBordeConCifrado = tinta.acento,
            // Sin cifrado, el borde sigue marcando el acorde que suena.
            conPuntoDeSonando = true,
            descripcion = if (current == null) {
                "Acorde actual: sin cifrado escrito en esta sección"
            } else {
                "Acorde actual: ${current.symbol}"
            },
            descripcionVacia = "Acorde actual: sin cifrado escrito en esta sección",
        )

        // The countdown lambda exists only when both a pending chord change and a next chord
        // exist. Otherwise cuentaEnAro stays null and the card lays out with no ring.
        BloqueDeCifrado(
            rotulo = "¿QUÉ SIGUE?",
            cifrado = next?.symbol,
            vacio = "No hay otro cifrado en esta sección".takeIf { next == null },
            estiloRaiz = Tipografia.SIGUIENTE_ACORDE,
            colorRotulo = tinta.siguiente,
            colorCifrado = tinta.siguiente,
            superficieConCifrado = tinta.superficieSiguiente,
            modifier = weightSiguiente,
            colorBordeConCifrado = tinta.siguiente,
            descripcion = if (next == null) {
                "Siguiente acorde: no hay otro cifrado en esta sección"
            } else {
                "Siguiente acorde: ${next.symbol}${cuandoEntra?.let { ". $it" }.orEmpty()}"
            },
            descripcionVacia = "Siguiente acorde: no hay otro cifrado en esta sección",
            sufijo = cuandoEntra,
            cuentaEnAro = live.nextChordChange
                ?.takeIf { next != null }
                ?.let { change ->
                    @Composable { diametro: Dp ->
                        CuentaAtrasCircular(
                            change.beatsAway,
                            fraccionDelArco(change.beatsAway, live.pulsesToNext),
                            diametro,
                        )
                    }
                },
        )
    }
}

/**
 * Tarjeta con el rótulo, el cifrado ajustado al hueco disponible y, si los hay, la cuenta
 * en aro junto al cifrado y el sufijo debajo.
 */
@Composable
private fun BloqueDeCifrado(
    modifier: Modifier = Modifier,
    rotulo: String,
    cifrado: String?,
    vacio: String?,
    estiloRaiz: TextStyle,
    colorRotulo: Color,
    colorCifrado: Color,
    descripcion: String,
    sufijo: String? = null,
    conPuntoDeSonando: Boolean = false,
    superficieConCifrado: Color,
    colorBordeConCifrado: Color,
    /** Descripción para accesibilidad cuando no hay cifrado que mostrar. */
    descripcionVacia: String,
    /** Cuenta atrás dibujada junto al cifrado; recibe el diámetro ya medido. */
    cuentaEnAro: (@Composable (diametro: Dp) -> Unit)? = null,
) {
    val tinta = LocalTinta.current
    val forma = RoundedCornerShape(Medidas.radioTarjeta)
    // The symbol is split into root, extension and bass only when the string changes, not on every
    // recomposition.
    val partes = remember(cifrado) { partesDe(cifrado) }
    // A card counts as having a chord only if the string is non-null and its parsed parts are not
    // empty. That flag drives the colours, the border and which description is announced.
    val conCifrado = cifrado != null && !partes.vacio
    // With a chord, the card uses the caller's surface and a 1.5dp border in the caller's colour.
    // Without one, it keeps the plain surface, and its border is either a 1.5dp accent border
    // (current card) or a hairline in the neutral border colour.
    val caja = modifier
        .fillMaxWidth()
        .clip(forma)
        .background(if (conCifrado) superficieConCifrado else tinta.superficie)
        .border(
            width = if (conCifrado || conPuntoDeSonando) 1.5.dp else Medidas.hairline,
            color = if (conCifrado) {
                colorBordeConCifrado
            } else if (conPuntoDeSonando) {
                tinta.acento
            } else {
                tinta.borde
            },
            shape = forma,
        )
        .semantics {
            contentDescription = if (conCifrado) descripcion else descripcionVacia
        }

    // BoxWithConstraints supplies maxWidth and maxHeight, and every size below is derived from
    // them.
    BoxWithConstraints(caja) {
        val densidad = LocalDensity.current
        val medidor = rememberTextMeasurer()
        val factorEscala = densidad.fontScale
        // The label's line height is multiplied by the user's font scale so the reserved space
        // grows with accessibility text sizes.
        val altoRotulo = (Tipografia.ROTULO_DE_ACORDE.lineHeight.value * factorEscala).dp
        // El sufijo reserva sus líneas completas más su separación.
        val altoSufijo = sufijo?.let {
            (Tipografia.mini.lineHeight.value * factorEscala).dp * LINEAS_DE_LA_FRASE + Medidas.airePequeno
        } ?: 0.dp
        // One gap separates the label from the chord box. A second gap is counted only when a
        // suffix row follows, which matches the children of the Column below.
        val separadores = AIRE_ENTRE_HIJOS * (if (sufijo != null) 2 else 1)
        // Alto que queda para el cifrado tras el relleno, el rótulo, el sufijo y los separadores.
        val huecoMaximo = (maxHeight - Medidas.airePequeno * 2 - altoRotulo - altoSufijo - separadores)
            .coerceAtLeast(0.dp)
        val estiloSufijo = estiloDeSufijo(estiloRaiz)
        // The measurement does not depend on the card size, so it is reused across resizes. Only
        // the scale computed later changes with the space.
        val cifradoMedido = remember(partes, estiloRaiz, estiloSufijo) {
            medirCifrado(medidor, partes, estiloRaiz, estiloSufijo)
        }
        val ancho = (maxWidth - Medidas.aire * 2).coerceAtLeast(0.dp)
        // Example: a 120dp gap gives 39.6dp, which is raised to the 52dp floor. A 300dp gap gives
        // 99dp, which is capped at 88dp.
        val anchoArmado = (huecoMaximo * FRACCION_DEL_ARO).coerceIn(ANCHO_MINIMO_DEL_ARO, ANCHO_MAXIMO_DEL_ARO)
        // The space subtracted here covers the ring plus the Row's horizontal spacing, leaving the
        // width the symbol can use beside the ring.
        val anchoDeLetra = (ancho - anchoArmado - Medidas.aire).coerceAtLeast(0.dp)
        // Con aro, si el cifrado no cabe a su lado se apila debajo.
        val apilar = cuentaEnAro != null && densidad.run {
            exigeApilar(cifradoMedido, anchoDeLetra.toPx())
        }
        // When stacked, the ring may take at most 45% of the gap, so a 100dp gap turns the 52dp
        // floor into 45dp. Side by side, it is limited only by the full gap height.
        val arcoLogrado = when {
            apilar -> anchoArmado.coerceAtMost(huecoMaximo * 0.45f)
            else -> anchoArmado.coerceAtMost(huecoMaximo)
        }
        val anchoDisponible = if (apilar) ancho else anchoDeLetra
        // When stacked, the symbol gets the height left after the ring and one small spacing
        // between them.
        val altoDisponible = if (apilar) (huecoMaximo - arcoLogrado - Medidas.airePequeno).coerceAtLeast(0.dp)
        else huecoMaximo
        // Whatever escalaDelCifrado returns, the symbol never shrinks below 0.3x or grows beyond
        // 3x its base style.
        val escala = densidad.run {
            escalaDelCifrado(
                cifradoMedido,
                anchoDisponible.toPx(),
                altoDisponible.toPx(),
            )
        }.coerceIn(0.3f, 3f)
        // Line height follows the scaled size at 1.07x, so the symbol's line box stays tight at
        // every scale.
        val raizEscalada = estiloRaiz.fontSize.value * escala
        val estiloEscalado = estiloRaiz.copy(
            fontSize = raizEscalada.sp,
            lineHeight = (raizEscalada * 1.07f).sp,
        )
        // The symbol drawing is kept in one lambda so that both the stacked branch and the
        // side-by-side branch render the same content.
        val pintadoCifrado: @Composable () -> Unit = {
            if (partes.vacio) {
                // When parsing finds nothing, a dash in the secondary colour stands in for the
                // symbol.
                Text("—", color = tinta.textoSecundario, maxLines = 1, style = estiloEscalado)
            } else {
                // softWrap is off so a long root never breaks onto a second line. Size is handled
                // only through the scale.
                Text(partes.raiz, color = colorCifrado, softWrap = false, maxLines = 1, style = estiloEscalado)
                if (partes.extension.isNotEmpty() || partes.bajo != null) {
                    // Extensión y bajo apilados a la derecha de la raíz, anclados arriba.
                    Column(
                        modifier = Modifier.padding(top = (raizEscalada * 0.06f).dp),
                    ) {
                        if (partes.extension.isNotEmpty()) {
                            Text(
                                partes.extension,
                                color = colorCifrado,
                                softWrap = false,
                                maxLines = 1,
                                style = estiloDeSufijo(estiloEscalado),
                            )
                        }
                        // The bass note is always shown after a slash, beneath the extension when
                        // both are present.
                        partes.bajo?.let {
                            Text(
                                "/$it",
                                color = colorCifrado,
                                softWrap = false,
                                maxLines = 1,
                                style = estiloDeSufijo(estiloEscalado),
                            )
                        }
                    }
                }
            }
        }
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = Medidas.aire, vertical = Medidas.airePequeno),
            verticalArrangement = Arrangement.spacedBy(AIRE_ENTRE_HIJOS),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(
                text = rotulo,
                color = if (conCifrado) colorRotulo else tinta.textoSecundario,
                style = Tipografia.ROTULO_DE_ACORDE,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
            // This box takes all the height the label and suffix leave, which is the space
            // huecoMaximo estimates.
            Box(Modifier.fillMaxWidth().weight(1f), contentAlignment = Alignment.Center) {
                when {
                    // The empty-state message takes priority over the ring and the symbol. For the
                    // current card, it is set only when there is no chord.
                    vacio != null -> {
                        Text(
                            text = vacio,
                            color = tinta.textoSecundario,
                            style = Tipografia.cuerpo,
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 2,
                        )
                    }
                    apilar -> {
                        // Aro arriba, cifrado abajo.
                        Column(
                            horizontalAlignment = Alignment.CenterHorizontally,
                            verticalArrangement = Arrangement.spacedBy(Medidas.airePequeno),
                        ) {
                            cuentaEnAro(arcoLogrado)
                            pintadoCifrado()
                        }
                    }
                    else -> {
                        Row(
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.spacedBy(Medidas.aire),
                        ) {
                            // Side by side, the ring (if any) comes first, on the left of the
                            // symbol.
                            cuentaEnAro?.let { it(arcoLogrado) }
                            pintadoCifrado()
                        }
                    }
                }
            }
            // The suffix is limited to the same line count that altoSufijo reserved, so its height
            // never exceeds the reserved space.
            if (sufijo != null) {
                Text(
                    text = sufijo,
                    modifier = Modifier.fillMaxWidth().padding(top = Medidas.airePequeno),
                    color = tinta.textoSecundario,
                    style = Tipografia.mini,
                    textAlign = TextAlign.Center,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = LINEAS_DE_LA_FRASE,
                )
            }
        }
    }
}

/** Estilo de la extensión y del bajo: el 42% del tamaño de la raíz. */
private fun estiloDeSufijo(raiz: TextStyle): TextStyle = raiz.copy(fontSize = raiz.fontSize * 0.42f)

/** Líneas que ocupa como mucho el sufijo. */
private const val LINEAS_DE_LA_FRASE = 2

/** Fracción del hueco del cifrado que toma el aro de la cuenta. */
private const val FRACCION_DEL_ARO = 0.33f

/** Peso de la tarjeta del acorde actual cuando hay los dos acordes. */
private const val PROPORCION_DE_LA_TARJETA_ACTUAL = 200f

/** Peso de la tarjeta del siguiente acorde cuando hay los dos acordes. */
private const val PROPORCION_DE_LA_TARJETA_QUE_VIENE = 250f

/** Alto de una tarjeta sin acorde. */
private val ALTO_DE_TARJETA_VACIA = 72.dp

/**
 * Lower bound for the countdown ring's diameter, applied before the cap by the available gap.
 */
private val ANCHO_MINIMO_DEL_ARO = 52.dp
/**
 * Upper bound for the countdown ring's diameter on tall cards.
 */
private val ANCHO_MAXIMO_DEL_ARO = 88.dp

/**
 * Vertical spacing between the label, the chord box and the suffix, also counted in the
 * separadores reservation.
 */
private val AIRE_ENTRE_HIJOS = 2.dp
