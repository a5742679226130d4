/*
 * Room DAO for medleys and their ordered segments. Single-row upserts and queries are combined by
 * two transactional helpers. replaceMedley writes the medley, clears its old segments, then
 * reinserts the given list. deleteMedleyCascade removes the segments before the medley row.
 * Callers therefore see either the whole change or none of it.
 */
package dev.selvadex.data.db

import androidx.room.Dao
import androidx.room.Query
import androidx.room.Transaction
import androidx.room.Upsert
import dev.selvadex.data.entity.MedleyRow
import dev.selvadex.data.entity.SegmentRow

@Dao
interface MedleyDao {
    @Upsert
    suspend fun upsertMedley(row: MedleyRow)

    @Upsert
    suspend fun upsertSegment(row: SegmentRow)

    @Query("SELECT * FROM medleys WHERE id = :id LIMIT 1")
    suspend fun medley(id: String): MedleyRow?

    @Query("SELECT * FROM medleys")
    suspend fun allMedleys(): List<MedleyRow>

    @Query("SELECT * FROM segments WHERE medleyId = :medleyId ORDER BY position ASC")
    suspend fun segmentsOf(medleyId: String): List<SegmentRow>

    @Query("DELETE FROM segments WHERE medleyId = :medleyId")
    suspend fun deleteSegmentsOf(medleyId: String)

    @Query("DELETE FROM medleys WHERE id = :id")
    suspend fun deleteMedley(id: String)

    /** Ids of the medleys whose segments source the given song. */
    @Query("SELECT DISTINCT medleyId FROM segments WHERE sourceSongId = :songId")
    suspend fun medleysReferencing(songId: String): List<String>

    @Transaction
    suspend fun replaceMedley(medley: MedleyRow, segments: List<SegmentRow>) {
        upsertMedley(medley)
        // Deleting before reinserting drops segments absent from the new list; upserting alone
        // would leave stale ones behind.
        deleteSegmentsOf(medley.id)
        segments.forEach { upsertSegment(it) }
    }

    @Transaction
    suspend fun deleteMedleyCascade(medleyId: String) {
        deleteSegmentsOf(medleyId)
        deleteMedley(medleyId)
    }
}
