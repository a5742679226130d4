/*
 * Maps the events and event_items tables to EventRow and EventItemRow objects and back, running
 * each statement on a connection taken from the database passed in. Single-row writes go through
 * two insert adapters built once in init, each binding a row's fields to the placeholders of an
 * INSERT OR REPLACE. Reads prepare a statement, bind the id, look up column indexes by name and
 * build rows until step returns false, always closing the statement in finally. replaceEvent and
 * deleteEventCascade run the interface's own bodies inside one transaction, so the DAO calls those
 * bodies make commit or roll back together.
 */
package dev.selvadex.data.db

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performInTransactionSuspending
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import dev.selvadex.data.entity.EventItemRow
import dev.selvadex.data.entity.EventRow
import kotlin.reflect.KClass

/**
 * Implements EventDao over one RoomDatabase, on the `events` and `event_items` tables that
 * ObyDatabase_Impl creates.
 */
@Suppress("UNCHECKED_CAST", "LocalVariableName", "RemoveRedundantQualifierName")
public class EventDao_Impl(
  __db: RoomDatabase,
) : EventDao {
  /**
   * The database every call runs against; each method borrows a connection for the length of one
   * call and keeps none between calls.
   */
  private val __db: RoomDatabase

  /**
   * Built once in init and reused by upsertEvent. With INSERT OR REPLACE, an EventRow that clashes
   * with a stored row on a primary key or unique column replaces that row whole, so a null date or
   * notes clears the stored value rather than keeping it.
   */
  private val __insertAdapterOfEventRow: EntityInsertAdapter<EventRow>

  /**
   * Reused by upsertItem with the same replace-on-conflict rule over event_items; a null
   * displayName, notes, tempoOverride or keyOverride overwrites the stored value with NULL instead
   * of leaving it as it was.
   */
  private val __insertAdapterOfEventItemRow: EntityInsertAdapter<EventItemRow>
  init {
    this.__db = __db
    this.__insertAdapterOfEventRow = object : EntityInsertAdapter<EventRow>() {
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `events` (`id`,`title`,`date`,`notes`) VALUES (?,?,?,?)"

      // Placeholders are numbered from 1 in the order of the column list above: id 1, title 2,
      // date 3, notes 4. A null field is bound with bindNull, so an EventRow with date = null
      // stores SQL NULL in column 3, not text.
      protected override fun bind(statement: SQLiteStatement, entity: EventRow) {
        statement.bindText(1, entity.id)
        statement.bindText(2, entity.title)
        val _tmpDate: String? = entity.date
        if (_tmpDate == null) {
          statement.bindNull(3)
        } else {
          statement.bindText(3, _tmpDate)
        }
        val _tmpNotes: String? = entity.notes
        if (_tmpNotes == null) {
          statement.bindNull(4)
        } else {
          statement.bindText(4, _tmpNotes)
        }
      }
    }
    this.__insertAdapterOfEventItemRow = object : EntityInsertAdapter<EventItemRow>() {
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `event_items` (`id`,`eventId`,`position`,`targetKind`,`targetId`,`displayName`,`notes`,`tempoOverride`,`keyOverride`) VALUES (?,?,?,?,?,?,?,?,?)"

      // Nine placeholders in the order of the column list. position and tempoOverride go in as
      // 64-bit integers, so position 2 binds as 2L, and each nullable field becomes SQL NULL when
      // it is absent.
      protected override fun bind(statement: SQLiteStatement, entity: EventItemRow) {
        statement.bindText(1, entity.id)
        statement.bindText(2, entity.eventId)
        statement.bindLong(3, entity.position.toLong())
        statement.bindText(4, entity.targetKind)
        statement.bindText(5, entity.targetId)
        val _tmpDisplayName: String? = entity.displayName
        if (_tmpDisplayName == null) {
          statement.bindNull(6)
        } else {
          statement.bindText(6, _tmpDisplayName)
        }
        val _tmpNotes: String? = entity.notes
        if (_tmpNotes == null) {
          statement.bindNull(7)
        } else {
          statement.bindText(7, _tmpNotes)
        }
        val _tmpTempoOverride: Int? = entity.tempoOverride
        if (_tmpTempoOverride == null) {
          statement.bindNull(8)
        } else {
          statement.bindLong(8, _tmpTempoOverride.toLong())
        }
        val _tmpKeyOverride: String? = entity.keyOverride
        if (_tmpKeyOverride == null) {
          statement.bindNull(9)
        } else {
          statement.bindText(9, _tmpKeyOverride)
        }
      }
    }
  }

  /**
   * Runs on a writable connection inside a transaction: the read-only flag is false and the
   * transaction flag is true. The adapter executes its INSERT OR REPLACE once for the given row.
   */
  public override suspend fun upsertEvent(row: EventRow): Unit = performSuspending(__db, false,
      true) { _connection ->
    __insertAdapterOfEventRow.insert(_connection, row)
  }

  /**
   * Same write path as upsertEvent, but for one setlist item. This method does not look up eventId
   * before writing.
   */
  public override suspend fun upsertItem(row: EventItemRow): Unit = performSuspending(__db, false,
      true) { _connection ->
    __insertAdapterOfEventItemRow.insert(_connection, row)
  }

  /**
   * Calls the interface's own replaceEvent body inside one transaction opened by
   * performInTransactionSuspending. Every DAO call that body makes shares that transaction, so a
   * failure part way through rolls all of them back.
   */
  public override suspend fun replaceEvent(event: EventRow, items: List<EventItemRow>): Unit =
      performInTransactionSuspending(__db) {
    super@EventDao_Impl.replaceEvent(event, items)
  }

  /**
   * Same wrapping for deleteEventCascade: the steps in its body commit together or not at all, so
   * a failure between them cannot leave only part of the deletion stored.
   */
  public override suspend fun deleteEventCascade(eventId: String): Unit =
      performInTransactionSuspending(__db) {
    super@EventDao_Impl.deleteEventCascade(eventId)
  }

  /**
   * Reads on a read-only connection without a transaction. With no ORDER BY, the list follows
   * whatever order SQLite returns, and an empty table gives an empty list.
   */
  public override suspend fun allEvents(): List<EventRow> {
    val _sql: String = "SELECT * FROM events"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Indexes are found by column name because SELECT * fixes no column order here; a missing
        // column throws at this point, before any row is read.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfDate: Int = getColumnIndexOrThrow(_stmt, "date")
        val _columnIndexOfNotes: Int = getColumnIndexOrThrow(_stmt, "notes")
        val _result: MutableList<EventRow> = mutableListOf()
        while (_stmt.step()) {
          val _item: EventRow
          val _tmpId: String
          // id and title are read without an isNull check because EventRow takes them as non-null;
          // date and notes are checked first so that SQL NULL becomes Kotlin null.
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpDate: String?
          if (_stmt.isNull(_columnIndexOfDate)) {
            _tmpDate = null
          } else {
            _tmpDate = _stmt.getText(_columnIndexOfDate)
          }
          val _tmpNotes: String?
          if (_stmt.isNull(_columnIndexOfNotes)) {
            _tmpNotes = null
          } else {
            _tmpNotes = _stmt.getText(_columnIndexOfNotes)
          }
          _item = EventRow(_tmpId,_tmpTitle,_tmpDate,_tmpNotes)
          _result.add(_item)
        }
        _result
      } finally {
        // Closing in finally releases the prepared statement even when reading a row throws.
        _stmt.close()
      }
    }
  }

  public override suspend fun event(id: String): EventRow? {
    val _sql: String = "SELECT * FROM events WHERE id = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, id)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfDate: Int = getColumnIndexOrThrow(_stmt, "date")
        val _columnIndexOfNotes: Int = getColumnIndexOrThrow(_stmt, "notes")
        val _result: EventRow?
        if (_stmt.step()) {
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpDate: String?
          if (_stmt.isNull(_columnIndexOfDate)) {
            _tmpDate = null
          } else {
            _tmpDate = _stmt.getText(_columnIndexOfDate)
          }
          val _tmpNotes: String?
          if (_stmt.isNull(_columnIndexOfNotes)) {
            _tmpNotes = null
          } else {
            _tmpNotes = _stmt.getText(_columnIndexOfNotes)
          }
          _result = EventRow(_tmpId,_tmpTitle,_tmpDate,_tmpNotes)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * ORDER BY position returns the setlist in play order, so stored positions 0, 2, 1 come back as
   * 0, 1, 2. Rows that share a position come back in no fixed order.
   */
  public override suspend fun itemsOf(eventId: String): List<EventItemRow> {
    val _sql: String = "SELECT * FROM event_items WHERE eventId = ? ORDER BY position"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, eventId)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfEventId: Int = getColumnIndexOrThrow(_stmt, "eventId")
        val _columnIndexOfPosition: Int = getColumnIndexOrThrow(_stmt, "position")
        val _columnIndexOfTargetKind: Int = getColumnIndexOrThrow(_stmt, "targetKind")
        val _columnIndexOfTargetId: Int = getColumnIndexOrThrow(_stmt, "targetId")
        val _columnIndexOfDisplayName: Int = getColumnIndexOrThrow(_stmt, "displayName")
        val _columnIndexOfNotes: Int = getColumnIndexOrThrow(_stmt, "notes")
        val _columnIndexOfTempoOverride: Int = getColumnIndexOrThrow(_stmt, "tempoOverride")
        val _columnIndexOfKeyOverride: Int = getColumnIndexOrThrow(_stmt, "keyOverride")
        val _result: MutableList<EventItemRow> = mutableListOf()
        while (_stmt.step()) {
          val _item: EventItemRow
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpEventId: String
          _tmpEventId = _stmt.getText(_columnIndexOfEventId)
          val _tmpPosition: Int
          // position is stored as a 64-bit integer and narrowed to Int; a stored 3 reads back as
          // 3.
          _tmpPosition = _stmt.getLong(_columnIndexOfPosition).toInt()
          val _tmpTargetKind: String
          _tmpTargetKind = _stmt.getText(_columnIndexOfTargetKind)
          val _tmpTargetId: String
          _tmpTargetId = _stmt.getText(_columnIndexOfTargetId)
          val _tmpDisplayName: String?
          if (_stmt.isNull(_columnIndexOfDisplayName)) {
            _tmpDisplayName = null
          } else {
            _tmpDisplayName = _stmt.getText(_columnIndexOfDisplayName)
          }
          val _tmpNotes: String?
          if (_stmt.isNull(_columnIndexOfNotes)) {
            _tmpNotes = null
          } else {
            _tmpNotes = _stmt.getText(_columnIndexOfNotes)
          }
          val _tmpTempoOverride: Int?
          if (_stmt.isNull(_columnIndexOfTempoOverride)) {
            _tmpTempoOverride = null
          } else {
            // The override is checked with isNull first, so an unset tempo reads back as null
            // rather than 0.
            _tmpTempoOverride = _stmt.getLong(_columnIndexOfTempoOverride).toInt()
          }
          val _tmpKeyOverride: String?
          if (_stmt.isNull(_columnIndexOfKeyOverride)) {
            _tmpKeyOverride = null
          } else {
            _tmpKeyOverride = _stmt.getText(_columnIndexOfKeyOverride)
          }
          _item =
              EventItemRow(_tmpId,_tmpEventId,_tmpPosition,_tmpTargetKind,_tmpTargetId,_tmpDisplayName,_tmpNotes,_tmpTempoOverride,_tmpKeyOverride)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Deletes every item of the event in one statement on a writable connection; an eventId with no
   * items deletes nothing and raises no error.
   */
  public override suspend fun deleteItemsOf(eventId: String) {
    val _sql: String = "DELETE FROM event_items WHERE eventId = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, eventId)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Removes only the events row. Items whose eventId equals id are not touched by this statement,
   * so removing the setlist as well also needs deleteItemsOf.
   */
  public override suspend fun deleteEvent(id: String) {
    val _sql: String = "DELETE FROM events WHERE id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, id)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun eventsReferencing(targetId: String): List<String> {
    // Callers read the result as event ids: the events whose setlist has an item pointing at the
    // song or medley [targetId]. DISTINCT gives each event once, however many items it has.
    val _sql: String = "SELECT DISTINCT eventId FROM event_items WHERE targetId = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, targetId)
        val _result: MutableList<String> = mutableListOf()
        while (_stmt.step()) {
          val _item: String
          // Column 0 is eventId, the only column selected; the list has no fixed order because the
          // query has no ORDER BY.
          _item = _stmt.getText(0)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Selects only the title column, so no other field of the event is read; an unknown id gives
   * null.
   */
  public override suspend fun titleOf(id: String): String? {
    val _sql: String = "SELECT title FROM events WHERE id = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, id)
        val _result: String?
        if (_stmt.step()) {
          _result = _stmt.getText(0)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * The converter list sits on the companion, so it can be read without building a DAO.
   */
  public companion object {
    /**
     * Empty because every column is plain text or integer.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
