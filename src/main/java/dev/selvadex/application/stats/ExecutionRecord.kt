package dev.selvadex.application.stats

import dev.selvadex.domain.identity.EventId

/**
 * Dentro de una reproducción de un evento se eligen uno o varios targets (ítems: músicas o medleys).
 * Cada vez que se reproduce uno de esos targets se registra una "ejecución" (runtime) con cuándo
 * empezó y terminó. Una ejecución es de un solo target (música o medley).
 */
data class ExecutionRecord(
    val eventId: EventId,
    val eventTitle: String,
    val targetId: String,
    val targetTitle: String,
    val isMedley: Boolean,
    val startedAtEpochMs: Long,
    val finishedAtEpochMs: Long,
    /** true si se salió antes de llegar al final del target. */
    val partial: Boolean,
    /** Hasta qué punto del target se llegó, 0..100. 100 ⇒ se completó. */
    val extentPercent: Int,
)
