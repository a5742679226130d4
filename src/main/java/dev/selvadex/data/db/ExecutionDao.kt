/*
 * Room DAO over execution rows: REPLACE inserts, plain listings, and an aggregate that yields one
 * ExecutedEventRow per executed event.
 */
package dev.selvadex.data.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import dev.selvadex.data.entity.ExecutionRow

@Dao
interface ExecutionDao {

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun record(row: ExecutionRow)

    @Query("SELECT COUNT(*) FROM execution")
    suspend fun count(): Int

    @Query("SELECT * FROM execution ORDER BY playedAtEpochMs DESC")
    suspend fun all(): List<ExecutionRow>

    @Query("SELECT * FROM execution_summary")
    suspend fun summaries(): List<ExecutionSummaryRow>

    /**
     * Only level-zero rows whose summaryOrigin is the event id, newest first.
     */
    @Query("SELECT * FROM execution WHERE summaryOrigin = :eventId AND summaryLevel = 0 ORDER BY playedAtEpochMs DESC")
    suspend fun ofEvent(eventId: String): List<ExecutionRow>

    /**
     * The inner join drops events without matching executions; MIN(event.title) just picks each
     * grouped id's title. Equal counts fall back to latest play, then id ascending.
     */
    @Query(
        "SELECT event.id AS eventId, MIN(event.title) AS eventTitle, " +
            "COUNT(execution.playedAtEpochMs) AS executionCount, " +
            "IFNULL(MAX(execution.playedAtEpochMs), 0) AS lastPlayedAtEpochMs " +
            "FROM event " +
            "JOIN execution ON execution.summaryOrigin = event.id " +
            "WHERE execution.summaryLevel = 0 AND execution.summaryLostAtEpochMs = 0 " +
            "GROUP BY event.id " +
            "ORDER BY executionCount DESC, lastPlayedAtEpochMs DESC, event.id ASC",
    )
    suspend fun executedEvents(): List<ExecutedEventRow>
}
