/*
 * Serializable integrity record holding an algorithm name and its string value, both required when
 * decoding.
 */
package dev.selvadex.data.serialization

import kotlinx.serialization.Serializable

@Serializable
data class ObyIntegrityDto(
    val algorithm: String,
    val value: String
)
