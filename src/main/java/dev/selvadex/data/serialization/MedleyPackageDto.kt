/*
 * Wraps one medley together with a required schema version number stored alongside it.
 */
package dev.selvadex.data.serialization

import kotlinx.serialization.Serializable

@Serializable
data class MedleyPackageDto(
    val schemaVersion: Int,
    val medley: MedleyDto,
)
