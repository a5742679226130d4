/*
 * Immutable record of one run of a target within an event, carrying both titles, start and finish
 * times in epoch milliseconds, a partial flag and an extent percentage.
 */
package dev.selvadex.data.entity

data class ExecutionRow(
    val id: String,
    val eventId: String,
    val eventTitle: String,
    val targetKind: String,
    val targetId: String,
    val targetTitle: String,
    val startedAtEpochMs: Long,
    val finishedAtEpochMs: Long,
    val partial: Boolean,
    val extentPercent: Int,
)
