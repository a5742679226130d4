/*
 * Describes a serializable song in which only id and title are required; optional fields missing
 * from the input decode as null or as empty lists.
 */
package dev.selvadex.data.serialization

import kotlinx.serialization.Serializable

@Serializable
data class SongDto(
    val id: String,
    val title: String,
    val baseTempo: Int? = null,
    val baseKey: String? = null,
    val audioRef: String? = null,
    val notes: String? = null,
    val sections: List<SectionDto> = emptyList(),
    val defaultCues: List<CueDto> = emptyList(),
)
