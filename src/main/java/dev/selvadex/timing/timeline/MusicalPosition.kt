package dev.selvadex.timing.timeline

/**
 * Una posición musical resuelta: dónde estamos dentro de la Timeline.
 *
 * Una misma sección puede aparecer varias veces, así que [occurrenceIndex] distingue esas
 * apariciones.
 */
data class MusicalPosition(
    val elementIndex: Int,
    val occurrenceIndex: Int,
    val measureIndex: Int,
    val mtuInMeasure: Int,
) {
    /**
     * Every index and MTU count must be zero or more; a negative value throws
     * IllegalArgumentException on construction, including through copy.
     */
    init {
        require(elementIndex >= 0) { "elementIndex negativo: $elementIndex" }
        require(occurrenceIndex >= 0) { "occurrenceIndex negativo: $occurrenceIndex" }
        require(measureIndex >= 0) { "measureIndex negativo: $measureIndex" }
        require(mtuInMeasure >= 0) { "mtuInMeasure negativo: $mtuInMeasure" }
    }

    companion object {

        /** Inicio del show: elemento, aparición, compás y MTU en 0. */
        val START: MusicalPosition = MusicalPosition(0, 0, 0, 0)
    }
}
