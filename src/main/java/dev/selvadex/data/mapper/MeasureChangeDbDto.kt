/*
 * Serializable measure change: an integer position `at` and a time-signature string.
 */
package dev.selvadex.data.mapper

import kotlinx.serialization.Serializable

@Serializable
data class MeasureChangeDbDto(
    val at: Int,
    val timeSignature: String,
)
