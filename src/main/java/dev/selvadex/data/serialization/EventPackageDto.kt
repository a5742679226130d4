package dev.selvadex.data.serialization

import kotlinx.serialization.Serializable

/**
 * Self-contained event package including all referenced songs and medleys.
 */
@Serializable
data class EventPackageDto(
    val schemaVersion: Int,
    val event: EventDto,
    val embeddedSongs: List<SongDto> = emptyList(),
    val embeddedMedleys: List<MedleyDto> = emptyList(),
)
