package dev.selvadex.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import dev.selvadex.domain.music.SectionKind

import kotlin.collections.linkedMapOf

/** Color de cada tipo de sección, para la celda de la tira. */
private val coloresPorTipo: Map<SectionKind, Color> = linkedMapOf(
    SectionKind.INTRO to Color(0xFF86C99A),
    SectionKind.VERSE to Color(0xFF81C784),
    SectionKind.PRE_CHORUS to Color(0xFFF6D058),
    SectionKind.CHORUS to Color(0xFFF78E6D),
    SectionKind.BRIDGE to Color(0xFFC06248),
    SectionKind.INSTRUMENTAL to Color(0xFFAEB943),
    SectionKind.SOLO to Color(0xFFF06292),
    SectionKind.OUTRO to Color(0xFF96A09A),
    SectionKind.FINAL to Color(0xFFA1887F),
    SectionKind.CUSTOM to Color(0xFFCBD1C9),
)

/**
 * Kinds missing from the map get a fixed fallback color instead of failing. Map order, kept by
 * linkedMapOf, sets the legend order in coloresDeSeccion.
 */
fun colorDeSeccion(kind: SectionKind): Color = coloresPorTipo[kind] ?: Color(0xFF77736D)

/** Todas las `SectionKind` con su color, para la leyenda de la tira de secciones. */
fun coloresDeSeccion(): List<Pair<SectionKind, Color>> = coloresPorTipo.toList()

/**
 * Tira de color que resume el orden estructural de una pista: una celda por sección, con
 * el color de su tipo.
 *
 * @param nombres nombre del usuario por sección (mismo orden), para leérselo al lector de
 *   pantalla. Si es null o no alcanza, vale el nombre por defecto del tipo.
 */
@Composable
fun TiraDeSecciones(
    kinds: List<SectionKind>,
    modifier: Modifier = Modifier,
    alto: Dp = 8.dp,
    nombres: List<String>? = null,
) {
    // An empty list draws nothing, so the strip takes no height and announces no empty list.
    if (kinds.isEmpty()) return
    Row(
        modifier = modifier
            .fillMaxWidth()
            .height(alto)
            // Una sola descripción para el lector de pantalla en lugar de una por celda.
            .clearAndSetSemantics {
                // Names match kinds by index. Missing or extra names are handled per cell: kinds
                // [VERSE, CHORUS] with nombres ["A"] read as "A, " plus CHORUS's default label.
                // Extra names are ignored.
                contentDescription = "Secciones, en orden: " + kinds.mapIndexed { i, k ->
                    nombres?.getOrNull(i) ?: k.defaultLabel
                }.joinToString(", ")
            },
        horizontalArrangement = Arrangement.spacedBy(3.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Every cell has weight 1, so cells are equal in width whatever the section's length. With
        // n cells, each gets (width − 3dp·(n−1)) / n.
        kinds.forEach { k ->
            Box(
                Modifier
                    .weight(1f)
                    .height(alto)
                    .clip(RoundedCornerShape(Medidas.radioPildora))
                    .background(colorDeSeccion(k)),
            )
        }
    }
}

/**
 * Tira de color que resume el avance por eslabones: una celda por eslabón, resuelta o no.
 */
@Composable
fun TiraDeEslabones(
    resueltos: List<Boolean>,
    modifier: Modifier = Modifier,
    alto: Dp = 8.dp,
) {
    // An empty list draws nothing and takes no height.
    if (resueltos.isEmpty()) return
    val tinta = LocalTinta.current
    Row(
        modifier = modifier
            .fillMaxWidth()
            .height(alto),
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Unlike the section strip, no semantics are set here, so each cell is left as is for
        // accessibility.
        resueltos.forEach { resuelto ->
            Box(
                Modifier
                    .weight(1f)
                    .height(alto)
                    .clip(RoundedCornerShape(Medidas.radioPildora))
                    .background(if (resuelto) tinta.progreso else tinta.apagado),
            )
        }
    }
}
