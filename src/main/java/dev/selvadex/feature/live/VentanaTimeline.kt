package dev.selvadex.feature.live

/**
 * La ventana horizontal del timeline.
 *
 *  - [desdeClick] / [hastaClick] son los bordes del segmento visible en clicks de la sección.
 *  - [playheadClick] es la posición de la cabeza.
 */
internal data class VentanaTimeline(
    val desdeClick: Float,
    val hastaClick: Float,
    val playheadClick: Float,
) {
    /**
     * This is at least 1 so fraccion never divides by zero, even for an empty or inverted window.
     */
    val anchoClick: Float get() = (hastaClick - desdeClick).coerceAtLeast(1f)

    /** Fracción horizontal [0..1] de un instante (sin recortar): < 0 izquierda, > 1 derecha. */
    fun fraccion(click: Float): Float = (click - desdeClick) / anchoClick
}
