/*
 * Shared animation durations, easing curve, spring and hover constants, plus a helper that
 * computes a capped cascade delay.
 */
package dev.selvadex.ui

import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.Easing

object Movimiento {
    const val RAPIDO = 100
    const val ESTANDAR = 200
    const val TRANSICION = 300
    const val ENTRADA = 540
    val curva: Easing = CubicBezierEasing(0.22f, 1.0f, 0.36f, 1.0f)
    const val DESPLAZAMIENTO_DE_ENTRADA = 16
    const val ESCALA_DE_HOVER = 1.03f
    const val MUELLE_RIGIDEZ = 120.0f
    const val MUELLE_AMORTIGUACION = 20.0f
    const val CASCADA = 120
    const val CASCADA_MAXIMA = 8

    /**
     * The index is clamped to 0..8, so index 3 gives 360, index 20 gives 960, and negatives give
     * 0.
     */
    fun retardoDe(indice: Int): Int = CASCADA * indice.coerceIn(0, CASCADA_MAXIMA)
}
