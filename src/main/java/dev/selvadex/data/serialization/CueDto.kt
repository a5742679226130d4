/*
 * Holds one cue as a serializable record of strings and integer lists, with defaults so that
 * optional keys left out of the input still decode.
 */
package dev.selvadex.data.serialization

import kotlinx.serialization.Serializable

/**
 * Keys without a default, such as id or visualText, are required, so decoding input that lacks
 * them fails.
 */
@Serializable
data class CueDto(
    val id: String,
    val scope: String,
    val destinationType: String,
    val destinationValue: String? = null,
    val conditionType: String,
    val conditionValues: List<Int> = emptyList(),
    val anticipationMeasures: Int,
    val visualText: String,
    val audioRef: String? = null,
    val toneNotes: List<Int> = emptyList(),
    val toneDurationMillis: Int = 250,
    val declaredInSectionId: String? = null,
)
