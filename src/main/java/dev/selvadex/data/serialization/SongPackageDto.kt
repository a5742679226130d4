/*
 * Wraps one song with a schema version number, and both fields are required when decoding.
 */
package dev.selvadex.data.serialization

import kotlinx.serialization.Serializable

@Serializable
data class SongPackageDto(
    val schemaVersion: Int,
    val song: SongDto,
)
