/*
 * Serializable record pointing at a target by kind and id, with optional overrides.
 */
package dev.selvadex.data.serialization

import kotlinx.serialization.Serializable

/**
 * Nullable properties default to null, so input omitting them still decodes.
 */
@Serializable
data class EventItemDto(
    val id: String,
    val targetKind: String,
    val targetId: String,
    val displayName: String? = null,
    val notes: String? = null,
    val tempoOverride: Int? = null,
    val keyOverride: String? = null,
)
