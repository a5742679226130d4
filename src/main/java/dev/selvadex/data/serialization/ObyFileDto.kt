/*
 * Serializable top-level file record with header fields and nested payload and integrity objects;
 * the timestamp and producer may be omitted and then default to null.
 */
package dev.selvadex.data.serialization

import kotlinx.serialization.Serializable

@Serializable
data class ObyFileDto(
    val oby: String,
    val formatVersion: Int,
    val kind: String,
    val rootId: String,
    val rootTitle: String,
    val exportedAtEpochMs: Long? = null,
    val producer: String? = null,
    val payload: ObyPayloadDto,
    val integrity: ObyIntegrityDto
)
