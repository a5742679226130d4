/*
 * Summarizes one event with its id, title, optional date, item count, executability and per-entry
 * strings.
 */
package dev.selvadex.application.port

import dev.selvadex.domain.identity.EventId

/**
 * All three entry lists default to empty.
 */
data class EventSummary(
    val id: EventId,
    val title: String,
    val date: String?,
    val itemCount: Int,
    val isExecutable: Boolean,
    /** One line per rundown entry. */
    val items: List<String?> = emptyList(),
    val itemTargetIds: List<String?> = emptyList(),
    val itemTargetKinds: List<String?> = emptyList(),
)
