package dev.selvadex.data.serialization

import kotlinx.serialization.Serializable

/**
 * Envelope for serialized medley packages.
 */
@Serializable
data class MedleyPackageEnvelope(
    val schemaVersion: Int,
    val medley: MedleyDto,
    val embeddedSongs: List<SongDto> = emptyList(),
)
