package dev.selvadex.domain.music

/**
 * Transicion de salida de un segmento. sealed para forzar
 * `when` exhaustivo.
 */
sealed interface Transition {
    /** Sin tramo intermedio; avanza directo al siguiente segmento. */
    data object Direct : Transition

    /** Transicion acompanada de un [Cue]. */
    data class WithCue(val cue: Cue) : Transition

    /**
     * Hueco de [measures] compases entre un segmento y el siguiente.
     * @throws IllegalArgumentException si measures esta fuera de [1, 64]
     */
    data class WithSilence(val measures: Int) : Transition {
        init {
            // Both bounds are inclusive, and zero is rejected, so a silence gap always lasts at
            // least one measure.
            require(measures in 1..64) {
                "Silencio fuera de rango: $measures compases"
            }
        }
    }

    /** Avance manual al siguiente segmento. */
    data object Manual : Transition
}
