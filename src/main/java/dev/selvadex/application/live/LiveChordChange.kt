package dev.selvadex.application.live

/**
 * El próximo cambio de chord respecto del pulso vivo.
 */
data class LiveChordChange(
    val symbol: String,
    val pulseIndex: Int,
    val beatsAway: Int,
    /** True cuando cae en el mismo compás que el pulso vivo. */
    val sameMeasure: Boolean,
    val measuresAway: Int,
)
