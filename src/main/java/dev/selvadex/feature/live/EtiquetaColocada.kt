/*
 * Immutable record of an item index with its x, carril and escala.
 */
package dev.selvadex.feature.live

data class EtiquetaColocada(
    val indice: Int,
    val x: Float,
    val carril: Int,
    val escala: Float
)
