package dev.selvadex.data.db

/**
 * Per-target execution rollup (groups [ExecutionRow]s by [targetKind] +
 * [targetId]) — aggregated in SQL by [ExecutionDao.summaries].
 *
 * [completeCount] and [partialCount] partition [totalCount]; a target
 * with *only* partial executions still appears. [lastPlayedAtEpochMs] is
 * the finish time of the most recent execution — the recency sort key.
 */
data class ExecutionSummaryRow(
    val targetKind: String,
    val targetId: String,
    val targetTitle: String,
    val completeCount: Int,
    val partialCount: Int,
    val lastPlayedAtEpochMs: Long,
) {
    /**
     * Matches the COUNT(*) sort key of summaries, since partial holds only 0 or 1; for example, 3
     * complete + 2 partial = 5.
     */
    val totalCount: Int get() = completeCount + partialCount
}
