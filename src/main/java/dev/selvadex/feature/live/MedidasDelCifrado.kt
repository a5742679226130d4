package dev.selvadex.feature.live

/**
 * @param anchoTotalPx ancho del cifrado completo.
 * @param altoDeLaRaizPx la altura de la raíz.
 */
data class MedidasDelCifrado(val anchoTotalPx: Float, val altoDeLaRaizPx: Float)
