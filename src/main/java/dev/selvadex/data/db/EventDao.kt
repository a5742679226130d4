/*
 * Room DAO for events and their ordered items: REPLACE upserts and deletes are combined by two
 * @Transaction methods, one removing an event with its items, one rewriting an event with its full
 * item list, plus a UNION query of referring titles.
 */
package dev.selvadex.data.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import dev.selvadex.data.entity.EventItemRow
import dev.selvadex.data.entity.EventRow

@Dao
interface EventDao {

    /**
     * Events come back sorted by stored position; itemsOf applies the same ordering within one
     * event.
     */
    @Query("SELECT * FROM event ORDER BY position")
    suspend fun allEvents(): List<EventRow>

    @Query("SELECT * FROM event WHERE id = :id")
    suspend fun event(id: String): EventRow?

    @Query("SELECT * FROM event_item WHERE eventId = :eventId ORDER BY position")
    suspend fun itemsOf(eventId: String): List<EventItemRow>

    /**
     * REPLACE overwrites an existing row with the same primary key instead of failing on conflict.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertEvent(row: EventRow)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertItem(row: EventItemRow)

    @Query("DELETE FROM event_item WHERE eventId = :eventId")
    suspend fun deleteItemsOf(eventId: String)

    @Query("DELETE FROM event WHERE id = :id")
    suspend fun deleteEvent(id: String)

    /** Borra los ítems del evento y después el propio evento. */
    @Transaction
    suspend fun deleteEventCascade(eventId: String) {
        // Items go first so no event_item row keeps the id of a removed event; both deletes commit
        // or roll back together.
        deleteItemsOf(eventId)
        deleteEvent(eventId)
    }

    /**
     * Persiste un evento completo con sus posiciones (upsert del evento +
     * reemplazo total de sus ítems).
     */
    @Transaction
    suspend fun replaceEvent(event: EventRow, items: List<EventItemRow>) {
        // Clearing items before reinserting drops positions missing from the new list: three
        // stored items and a two-item list leave exactly two rows.
        upsertEvent(event)
        deleteItemsOf(event.id)
        items.forEach { upsertItem(it) }
    }

    /** Títulos de los referrers que apuntan a [targetId], sin duplicados. */
    @Query(
        """
        SELECT title FROM event WHERE songRef = :targetId AND item_title_only = 0
        UNION
        SELECT title FROM event WHERE itemRef = :targetId AND item_title_only = 0
        UNION
        SELECT DISTINCT m.title FROM event_item ed
          JOIN event_item it ON ed.itemRef = it.itemRef AND ed.item_title_only = 0
          JOIN medley m ON it.itemRef = m.id AND it.item_title_only = 0
         WHERE ed.songRef = :targetId AND ed.item_title_only = 0
        UNION
        SELECT DISTINCT s.title FROM event_item ed
          JOIN event_item it ON ed.itemRef = it.itemRef AND ed.item_title_only = 0
          JOIN medley m ON it.itemRef = m.id AND it.item_title_only = 0
          JOIN song s ON m.medleySource = 'SONG:' || s.id
         WHERE ed.songRef = :targetId AND ed.item_title_only = 0
        """
    )
    /**
     * UNION removes duplicate titles across the four branches, and every branch skips rows whose
     * item_title_only is nonzero.
     */
    suspend fun eventsReferencing(targetId: String): List<String>

    /** Título de un evento por su id. */
    @Query("SELECT title FROM event WHERE id = :id")
    suspend fun titleOf(id: String): String?
}
