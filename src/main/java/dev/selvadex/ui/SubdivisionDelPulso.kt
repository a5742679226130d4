package dev.selvadex.ui

import dev.selvadex.domain.music.MeasureStructure
import dev.selvadex.domain.music.TimeSignature

/**
 * Las subdivisiones por pulso que el usuario puede elegir: 1, 2, 3, 4, 6, 8.
 */
val SUBDIVISIONES_DEL_PULSO = listOf(1, 2, 3, 4, 6, 8)

/**
 * Nombre de una subdivisión: su cantidad por pulso y, si tiene uno, su nombre musical.
 */
fun comoSeLlamaLaSubdivision(valor: Int, formula: TimeSignature): String = buildString {
    append("$valor por pulso")
    append(
        when (valor) {
            1 -> " (negras)"
            2 -> " (corcheas)"
            3 -> " (tresillos)"
            4 -> " (semicorcheas)"
            6 -> " (seisillos)"
            8 -> " (fusas)"
            else -> ""
        },
    )
}

/** Cuántas posiciones tiene cada compás con esta elección de subdivisión. */
fun posicionesPorCompas(subdivisiones: Int, formula: TimeSignature): Int =
    MeasureStructure(formula, subdivisiones).mtuPerMeasure
