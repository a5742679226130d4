/*
 * Immutable value tying an event to one target by kind and id, with optional display name, notes,
 * tempo override and key override, ordered by position.
 */
package dev.selvadex.data.entity

data class EventItemRow(
    val id: String,
    val eventId: String,
    val position: Int,
    val targetKind: String,
    val targetId: String,
    val displayName: String?,
    val notes: String?,
    val tempoOverride: Int?,
    val keyOverride: String?,
)
