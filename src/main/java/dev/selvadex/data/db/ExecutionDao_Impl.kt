/*
 * Writes and reads rows of the `executions` table through Room. `record` hands each `ExecutionRow`
 * to an insert adapter that is built once in `init`. Each read method prepares SQL on a connection
 * lent by `performSuspending`, steps through the result rows, maps the columns into row objects
 * and closes the statement in `finally`. The `partial` flag is stored as 1 or 0 and read back as
 * "not zero". `summaries` and `executedEvents` do their grouping and counting in SQL and read
 * their columns by position rather than by name.
 */
package dev.selvadex.data.db

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import dev.selvadex.data.entity.ExecutionRow
import kotlin.reflect.KClass

@Suppress("UNCHECKED_CAST", "LocalVariableName", "RemoveRedundantQualifierName")
public class ExecutionDao_Impl(
  __db: RoomDatabase,
) : ExecutionDao {
  /**
   * The database that every method passes to `performSuspending` to get a connection.
   */
  private val __db: RoomDatabase

  /**
   * Built once in `init` and reused by every `record` call, so the insert SQL and binding logic
   * are not recreated per insert.
   */
  private val __insertAdapterOfExecutionRow: EntityInsertAdapter<ExecutionRow>
  init {
    this.__db = __db
    this.__insertAdapterOfExecutionRow = object : EntityInsertAdapter<ExecutionRow>() {
      // OR REPLACE overwrites a row that would break a uniqueness constraint of executions, so
      // recording the same execution twice stores the newer values and raises no error.
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `executions` (`id`,`eventId`,`eventTitle`,`targetKind`,`targetId`,`targetTitle`,`startedAtEpochMs`,`finishedAtEpochMs`,`partial`,`extentPercent`) VALUES (?,?,?,?,?,?,?,?,?,?)"

      // Placeholder indexes start at 1 and follow the column order of `createQuery`, so adding or
      // moving a column means changing both together. SQLite has no boolean type, so `partial` is
      // written as 1 or 0. `extentPercent` is widened to `Long` because `bindLong` is the only
      // integer binder.
      protected override fun bind(statement: SQLiteStatement, entity: ExecutionRow) {
        statement.bindText(1, entity.id)
        statement.bindText(2, entity.eventId)
        statement.bindText(3, entity.eventTitle)
        statement.bindText(4, entity.targetKind)
        statement.bindText(5, entity.targetId)
        statement.bindText(6, entity.targetTitle)
        statement.bindLong(7, entity.startedAtEpochMs)
        statement.bindLong(8, entity.finishedAtEpochMs)
        val _tmp: Int = if (entity.partial) 1 else 0
        statement.bindLong(9, _tmp.toLong())
        statement.bindLong(10, entity.extentPercent.toLong())
      }
    }
  }

  /**
   * Passes read-only false and in-transaction true, so the insert runs inside a write transaction.
   * A clash with an existing row is handled by the OR REPLACE rule and does not throw.
   */
  public override suspend fun record(row: ExecutionRow): Unit = performSuspending(__db, false, true)
      { _connection ->
    __insertAdapterOfExecutionRow.insert(_connection, row)
  }

  /**
   * Returns every execution in ascending finish time, oldest first; an empty table yields an empty
   * list. Rows with equal `finishedAtEpochMs` have no order fixed by the SQL.
   */
  public override suspend fun all(): List<ExecutionRow> {
    val _sql: String = "SELECT * FROM executions ORDER BY finishedAtEpochMs"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // `SELECT *` does not pin column positions, so each index is looked up by name once before
        // the loop. `getColumnIndexOrThrow` fails here rather than mid-loop if a column is absent.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfEventId: Int = getColumnIndexOrThrow(_stmt, "eventId")
        val _columnIndexOfEventTitle: Int = getColumnIndexOrThrow(_stmt, "eventTitle")
        val _columnIndexOfTargetKind: Int = getColumnIndexOrThrow(_stmt, "targetKind")
        val _columnIndexOfTargetId: Int = getColumnIndexOrThrow(_stmt, "targetId")
        val _columnIndexOfTargetTitle: Int = getColumnIndexOrThrow(_stmt, "targetTitle")
        val _columnIndexOfStartedAtEpochMs: Int = getColumnIndexOrThrow(_stmt, "startedAtEpochMs")
        val _columnIndexOfFinishedAtEpochMs: Int = getColumnIndexOrThrow(_stmt,
            "finishedAtEpochMs")
        val _columnIndexOfPartial: Int = getColumnIndexOrThrow(_stmt, "partial")
        val _columnIndexOfExtentPercent: Int = getColumnIndexOrThrow(_stmt, "extentPercent")
        val _result: MutableList<ExecutionRow> = mutableListOf()
        // Each `step` moves to the next result row and returns false once the rows run out, which
        // ends the loop.
        while (_stmt.step()) {
          val _item: ExecutionRow
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpEventId: String
          _tmpEventId = _stmt.getText(_columnIndexOfEventId)
          val _tmpEventTitle: String
          _tmpEventTitle = _stmt.getText(_columnIndexOfEventTitle)
          val _tmpTargetKind: String
          _tmpTargetKind = _stmt.getText(_columnIndexOfTargetKind)
          val _tmpTargetId: String
          _tmpTargetId = _stmt.getText(_columnIndexOfTargetId)
          val _tmpTargetTitle: String
          _tmpTargetTitle = _stmt.getText(_columnIndexOfTargetTitle)
          val _tmpStartedAtEpochMs: Long
          _tmpStartedAtEpochMs = _stmt.getLong(_columnIndexOfStartedAtEpochMs)
          val _tmpFinishedAtEpochMs: Long
          _tmpFinishedAtEpochMs = _stmt.getLong(_columnIndexOfFinishedAtEpochMs)
          val _tmpPartial: Boolean
          val _tmp: Int
          // Any non-zero stored value becomes true, so 1 gives true and 0 gives false.
          _tmp = _stmt.getLong(_columnIndexOfPartial).toInt()
          _tmpPartial = _tmp != 0
          val _tmpExtentPercent: Int
          // Read as `Long` and truncated to `Int`, the reverse of the widening in `bind`.
          _tmpExtentPercent = _stmt.getLong(_columnIndexOfExtentPercent).toInt()
          _item =
              ExecutionRow(_tmpId,_tmpEventId,_tmpEventTitle,_tmpTargetKind,_tmpTargetId,_tmpTargetTitle,_tmpStartedAtEpochMs,_tmpFinishedAtEpochMs,_tmpPartial,_tmpExtentPercent)
          _result.add(_item)
        }
        _result
      } finally {
        // Runs even when a read or constructor call throws, so the prepared statement is released
        // on every path.
        _stmt.close()
      }
    }
  }

  /**
   * Returns the total number of stored executions. `COUNT(*)` yields one row, so the else branch
   * only applies if stepping returns no row. Values beyond `Int` range would be truncated by
   * `toInt`.
   */
  public override suspend fun count(): Int {
    val _sql: String = "SELECT COUNT(*) FROM executions"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: Int
        if (_stmt.step()) {
          val _tmp: Int
          _tmp = _stmt.getLong(0).toInt()
          _result = _tmp
        } else {
          _result = 0
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Same mapping as `all`, limited to one event; an event with no executions gives an empty list.
   */
  public override suspend fun ofEvent(eventId: String): List<ExecutionRow> {
    val _sql: String = "SELECT * FROM executions WHERE eventId = ? ORDER BY finishedAtEpochMs"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // The query has a single `?`, which takes index 1.
        _stmt.bindText(_argIndex, eventId)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfEventId: Int = getColumnIndexOrThrow(_stmt, "eventId")
        val _columnIndexOfEventTitle: Int = getColumnIndexOrThrow(_stmt, "eventTitle")
        val _columnIndexOfTargetKind: Int = getColumnIndexOrThrow(_stmt, "targetKind")
        val _columnIndexOfTargetId: Int = getColumnIndexOrThrow(_stmt, "targetId")
        val _columnIndexOfTargetTitle: Int = getColumnIndexOrThrow(_stmt, "targetTitle")
        val _columnIndexOfStartedAtEpochMs: Int = getColumnIndexOrThrow(_stmt, "startedAtEpochMs")
        val _columnIndexOfFinishedAtEpochMs: Int = getColumnIndexOrThrow(_stmt,
            "finishedAtEpochMs")
        val _columnIndexOfPartial: Int = getColumnIndexOrThrow(_stmt, "partial")
        val _columnIndexOfExtentPercent: Int = getColumnIndexOrThrow(_stmt, "extentPercent")
        val _result: MutableList<ExecutionRow> = mutableListOf()
        while (_stmt.step()) {
          val _item: ExecutionRow
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpEventId: String
          _tmpEventId = _stmt.getText(_columnIndexOfEventId)
          val _tmpEventTitle: String
          _tmpEventTitle = _stmt.getText(_columnIndexOfEventTitle)
          val _tmpTargetKind: String
          _tmpTargetKind = _stmt.getText(_columnIndexOfTargetKind)
          val _tmpTargetId: String
          _tmpTargetId = _stmt.getText(_columnIndexOfTargetId)
          val _tmpTargetTitle: String
          _tmpTargetTitle = _stmt.getText(_columnIndexOfTargetTitle)
          val _tmpStartedAtEpochMs: Long
          _tmpStartedAtEpochMs = _stmt.getLong(_columnIndexOfStartedAtEpochMs)
          val _tmpFinishedAtEpochMs: Long
          _tmpFinishedAtEpochMs = _stmt.getLong(_columnIndexOfFinishedAtEpochMs)
          val _tmpPartial: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfPartial).toInt()
          _tmpPartial = _tmp != 0
          val _tmpExtentPercent: Int
          _tmpExtentPercent = _stmt.getLong(_columnIndexOfExtentPercent).toInt()
          _item =
              ExecutionRow(_tmpId,_tmpEventId,_tmpEventTitle,_tmpTargetKind,_tmpTargetId,_tmpTargetTitle,_tmpStartedAtEpochMs,_tmpFinishedAtEpochMs,_tmpPartial,_tmpExtentPercent)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Yields one row per (`targetKind`, `targetId`) pair. `completeCount` counts rows with `partial`
   * = 0 and `partialCount` counts rows with `partial` = 1; for example, three executions with one
   * partial give 2 and 1. Rows sort by total executions descending, then latest finish descending,
   * then title ignoring case. `targetTitle` is not part of the grouping key, so differing titles
   * for one target still merge into a single row.
   */
  public override suspend fun summaries(): List<ExecutionSummaryRow> {
    val _sql: String = """
        |
        |        SELECT targetKind,
        |               targetId,
        |               targetTitle,
        |               SUM(CASE WHEN partial = 0 THEN 1 ELSE 0 END) AS completeCount,
        |               SUM(CASE WHEN partial = 1 THEN 1 ELSE 0 END) AS partialCount,
        |               MAX(finishedAtEpochMs)                       AS lastPlayedAtEpochMs
        |        FROM executions
        |        GROUP BY targetKind, targetId
        |        ORDER BY COUNT(*) DESC, lastPlayedAtEpochMs DESC, targetTitle COLLATE NOCASE
        |        
        """.trimMargin()
    // Columns are read by position 0 to 5 in SELECT order, so reordering the SELECT list must be
    // mirrored in the reads below.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: MutableList<ExecutionSummaryRow> = mutableListOf()
        while (_stmt.step()) {
          val _item: ExecutionSummaryRow
          val _tmpTargetKind: String
          _tmpTargetKind = _stmt.getText(0)
          val _tmpTargetId: String
          _tmpTargetId = _stmt.getText(1)
          val _tmpTargetTitle: String
          _tmpTargetTitle = _stmt.getText(2)
          val _tmpCompleteCount: Int
          _tmpCompleteCount = _stmt.getLong(3).toInt()
          val _tmpPartialCount: Int
          _tmpPartialCount = _stmt.getLong(4).toInt()
          val _tmpLastPlayedAtEpochMs: Long
          _tmpLastPlayedAtEpochMs = _stmt.getLong(5)
          _item =
              ExecutionSummaryRow(_tmpTargetKind,_tmpTargetId,_tmpTargetTitle,_tmpCompleteCount,_tmpPartialCount,_tmpLastPlayedAtEpochMs)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Yields one row per `eventId`, with how many executions it has and its latest finish time,
   * newest first. For example, executions finished at 1000 and 5000 give `executionCount` 2 and
   * `lastPlayedAtEpochMs` 5000.
   */
  public override suspend fun executedEvents(): List<ExecutedEventRow> {
    val _sql: String = """
        |
        |        SELECT eventId,
        |               eventTitle,
        |               COUNT(*)                AS executionCount,
        |               MAX(finishedAtEpochMs)  AS lastPlayedAtEpochMs
        |        FROM executions
        |        GROUP BY eventId
        |        ORDER BY lastPlayedAtEpochMs DESC
        |        
        """.trimMargin()
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: MutableList<ExecutedEventRow> = mutableListOf()
        // Positions 0 to 3 follow the SELECT list: id, title, count, latest finish.
        while (_stmt.step()) {
          val _item: ExecutedEventRow
          val _tmpEventId: String
          _tmpEventId = _stmt.getText(0)
          val _tmpEventTitle: String
          _tmpEventTitle = _stmt.getText(1)
          val _tmpExecutionCount: Int
          _tmpExecutionCount = _stmt.getLong(2).toInt()
          val _tmpLastPlayedAtEpochMs: Long
          _tmpLastPlayedAtEpochMs = _stmt.getLong(3)
          _item =
              ExecutedEventRow(_tmpEventId,_tmpEventTitle,_tmpExecutionCount,_tmpLastPlayedAtEpochMs)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * No type converters are needed because every column is text or an integer mapped by hand,
   * including the 1/0 boolean.
   */
  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
