/*
 * Serializable container for song, medley and event lists; absent lists decode as empty.
 */
package dev.selvadex.data.serialization

import kotlinx.serialization.Serializable

@Serializable
data class ObyPayloadDto(
    val songs: List<SongDto> = emptyList(),
    val medleys: List<MedleyDto> = emptyList(),
    val events: List<EventDto> = emptyList(),
)
