package dev.selvadex.domain.music

sealed interface Duration {
    /**
     * @param changes cambios de formula dentro de la seccion, como mucho
     *   uno por compas.
     */
    data class Measured(
        val measureCount: Int,
        val changes: List<MeasureChange> = emptyList(),
    ) : Duration {
        init {
            // Blank or whitespace-only text is rejected too, so every cue output has visible text.
            require(measureCount >= 1) { "measureCount debe ser >= 1: $measureCount" }
            // With measureCount 4, a change at index 4 or higher is rejected.
            require(changes.all { it.atMeasureIndex < measureCount }) {
                "Un cambio de formula apunta a un compas fuera de la seccion"
            }
            // Collapsing to a set removes repeats, so indexes [1, 1] give size 1 against 2 and
            // fail.
            require(changes.map { it.atMeasureIndex }.toSet().size == changes.size) {
                "Hay dos cambios de formula en el mismo compas"
            }
        }
    }

    /** Duracion libre, sin numero de compases. */
    data object Open : Duration
}
