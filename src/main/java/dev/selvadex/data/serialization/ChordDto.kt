package dev.selvadex.data.serialization

import kotlinx.serialization.Serializable

/**
 * Serializable chord in a measure.
 */
@Serializable
data class ChordDto(
    /** Measure this chord belongs to. */
    val measureIndex: Int,
    /** MTU position within the measure. */
    val mtuInMeasure: Int,
    val symbol: String,
    val bassNote: String? = null,
    val label: String? = null,
)
