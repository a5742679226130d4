/*
 * Serializable pair of a measure index and a time-signature string.
 */
package dev.selvadex.data.serialization

import kotlinx.serialization.Serializable

@Serializable
data class MeasureChangeDto(
    val atMeasureIndex: Int,
    val timeSignature: String,
)
