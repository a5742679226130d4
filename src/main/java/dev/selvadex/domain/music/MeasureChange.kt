package dev.selvadex.domain.music

/**
 * Cambio de fórmula en un compás específico. Ejemplo:
 * `MeasureChange(atMeasureIndex = 32, timeSignature = 3/4)` pasa a 3/4 en el compás
 * de índice 32.
 */
data class MeasureChange(
    val atMeasureIndex: Int,
    val timeSignature: TimeSignature,
) {
    init {
        // Indices are zero-based, so 0 is valid. Negatives throw IllegalArgumentException.
        require(atMeasureIndex >= 0) { "Indice de compas invalido: $atMeasureIndex" }
    }
}
