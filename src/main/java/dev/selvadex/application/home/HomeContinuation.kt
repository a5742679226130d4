package dev.selvadex.application.home

import dev.selvadex.domain.identity.EventId

/**
 * El evento al que se puede volver desde Home.
 *
 * `whenLabel` llega ya formateado como texto.
 */
data class HomeContinuation(
    val eventId: EventId,
    val eventTitle: String,
    val itemCount: Int,
    val executionCount: Int,
    val lastPlayedAtEpochMs: Long,
    val whenLabel: String,
)
