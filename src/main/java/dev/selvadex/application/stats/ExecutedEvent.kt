package dev.selvadex.application.stats

import dev.selvadex.domain.identity.EventId

/** Evento ejecutado, con cuántas veces se ha ejecutado y cuándo se reprodujo por última vez. */
data class ExecutedEvent(
    val eventId: EventId,
    val eventTitle: String,
    val executionCount: Int,
    val lastPlayedAtEpochMs: Long,
)
