package dev.selvadex.data.db

/**
 * Un evento con historial de ejecución: número de ejecuciones y fecha de la
 * última, tal como los agrega [ExecutionDao.executedEvents].
 */
data class ExecutedEventRow(
    val eventId: String,
    val eventTitle: String,
    val executionCount: Int,
    val lastPlayedAtEpochMs: Long,
)
