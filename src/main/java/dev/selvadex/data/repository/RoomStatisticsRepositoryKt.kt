/*
 * Maps application statistics types to Room rows and back. The target kind is kept as one of two
 * string constants: toRow writes it and toSummary reads it back as the isMedley flag.
 */
package dev.selvadex.data.repository

import dev.selvadex.application.stats.ExecutedEvent
import dev.selvadex.application.stats.ExecutionRecord
import dev.selvadex.application.stats.ExecutionSummary
import dev.selvadex.data.db.ExecutedEventRow
import dev.selvadex.data.db.ExecutionSummaryRow
import dev.selvadex.data.entity.ExecutionRow
import dev.selvadex.domain.identity.EventId
import java.util.UUID

private const val KIND_SONG = "SONG"

private const val KIND_MEDLEY = "MEDLEY"

/**
 * Each call makes a fresh random UUID, so saving the same record twice gives two rows. The extent
 * is clamped to 0..100, so 130 is stored as 100 and -5 as 0.
 */
internal fun ExecutionRecord.toRow(): ExecutionRow = ExecutionRow(
    id = UUID.randomUUID().toString(), // identité technique du journal, sans valeur métier
    eventId = eventId.value,
    eventTitle = eventTitle,
    targetKind = if (isMedley) KIND_MEDLEY else KIND_SONG,
    targetId = targetId,
    targetTitle = targetTitle,
    startedAtEpochMs = startedAtEpochMs,
    finishedAtEpochMs = finishedAtEpochMs,
    partial = partial,
    extentPercent = extentPercent.coerceIn(0, 100),
)

/**
 * Only the exact MEDLEY string sets isMedley, so SONG or any other stored kind reads as a song.
 */
internal fun ExecutionSummaryRow.toSummary(): ExecutionSummary = ExecutionSummary(
    targetId = targetId,
    targetTitle = targetTitle,
    isMedley = targetKind == KIND_MEDLEY,
    completeCount = completeCount,
    partialCount = partialCount,
    lastPlayedAtEpochMs = lastPlayedAtEpochMs,
)

/**
 * The raw event id string is wrapped back into an EventId.
 */
internal fun ExecutedEventRow.toExecutedEvent(): ExecutedEvent = ExecutedEvent(
    eventId = EventId(eventId),
    eventTitle = eventTitle,
    executionCount = executionCount,
    lastPlayedAtEpochMs = lastPlayedAtEpochMs,
)
