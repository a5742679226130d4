/*
 * Serializable medley record whose optional fields decode to null or an empty segment list when
 * missing from input.
 */
package dev.selvadex.data.serialization

import kotlinx.serialization.Serializable

@Serializable
data class MedleyDto(
    val id: String,
    val title: String,
    val tempoOverride: Int? = null,
    val keyOverride: String? = null,
    val notes: String? = null,
    val segments: List<SegmentDto> = emptyList(),
)
