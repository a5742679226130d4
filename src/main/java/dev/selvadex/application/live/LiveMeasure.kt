package dev.selvadex.application.live

/**
 * Un compás ya puesto en tiempo absoluto: dónde empieza, cuánto dura y cómo se reparten sus pulsos.
 */
public data class LiveMeasure(
    /** Click absoluto en que empieza el compás. */
    val startClick: Int,
    /** Longitud del compás en clicks. */
    val lengthClick: Int,
    /** Pulsos del metrónomo en el compás. */
    val pulseCount: Int,
    /** Cada cuántos clicks cae un pulso. */
    val pulseClick: Int,
    val unitsPerMtu: Int,
)
