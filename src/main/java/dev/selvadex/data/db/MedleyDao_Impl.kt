/*
 * Maps the medleys and segments tables to MedleyRow and SegmentRow objects, running each statement
 * on a connection from the database passed in. Single-row writes go through two upsert adapters,
 * each pairing an insert adapter with an update adapter: when the insert clashes with a stored
 * row, the update runs instead. Reads prepare a statement, bind the id, resolve column indexes by
 * name and build rows until step returns false, always closing the statement in finally.
 * replaceMedley and deleteMedleyCascade run the interface's own bodies inside one transaction, so
 * their steps commit or roll back together.
 */
package dev.selvadex.data.db

import androidx.room.EntityUpsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performInTransactionSuspending
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import dev.selvadex.data.entity.MedleyRow
import dev.selvadex.data.entity.SegmentRow
import kotlin.reflect.KClass

/**
 * Implements MedleyDao over one RoomDatabase with the committed medley and segment adapters.
 */
@Suppress("UNCHECKED_CAST", "LocalVariableName", "RemoveRedundantQualifierName")
public class MedleyDao_Impl(
  __db: RoomDatabase,
) : MedleyDao {
  /**
   * The database for every call; each method borrows a connection for one call and keeps none.
   */
  private val __db: RoomDatabase

  /**
   * Built once in init. The upsert tries the insert adapter first and, when that insert hits a
   * unique-key conflict, runs the update adapter on the same row.
   */
  private val __upsertAdapterOfMedleyRow: EntityUpsertAdapter<MedleyRow>

  /**
   * Same insert-then-update pairing for segments, so upserting a segment whose key already exists
   * changes the stored row instead of failing.
   */
  private val __upsertAdapterOfSegmentRow: EntityUpsertAdapter<SegmentRow>
  init {
    this.__db = __db
    this.__upsertAdapterOfMedleyRow = EntityUpsertAdapter<MedleyRow>(MedleyInsertAdapter(),
        MedleyUpdateAdapter())
    this.__upsertAdapterOfSegmentRow = EntityUpsertAdapter<SegmentRow>(SegmentInsertAdapter(),
        SegmentUpdateAdapter())
  }

  /**
   * Uses a writable connection inside a transaction, so the insert and any fallback update run as
   * one unit.
   */
  public override suspend fun upsertMedley(row: MedleyRow): Unit = performSuspending(__db, false,
      true) { _connection ->
    __upsertAdapterOfMedleyRow.upsert(_connection, row)
  }

  /**
   * Same path for a single segment; this method does not check that medleyId names a stored
   * medley.
   */
  public override suspend fun upsertSegment(row: SegmentRow): Unit = performSuspending(__db, false,
      true) { _connection ->
    __upsertAdapterOfSegmentRow.upsert(_connection, row)
  }

  /**
   * Runs the interface's replaceMedley body inside one transaction. Every DAO call it makes joins
   * that transaction, so a failure part way through rolls all of them back.
   */
  public override suspend fun replaceMedley(medley: MedleyRow, segments: List<SegmentRow>): Unit =
      performInTransactionSuspending(__db) {
    super@MedleyDao_Impl.replaceMedley(medley, segments)
  }

  /**
   * Same wrapping for deleteMedleyCascade, so the steps in its body commit together or not at all.
   */
  public override suspend fun deleteMedleyCascade(medleyId: String): Unit =
      performInTransactionSuspending(__db) {
    super@MedleyDao_Impl.deleteMedleyCascade(medleyId)
  }

  public override suspend fun medley(id: String): MedleyRow? {
    // LIMIT 1 stops SQLite after the first match; with the single step call below, an unknown id
    // yields null.
    val _sql: String = "SELECT * FROM medleys WHERE id = ? LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, id)
        // Column indexes are resolved by name once, before stepping; a column missing from the
        // result throws here.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfTempoOverride: Int = getColumnIndexOrThrow(_stmt, "tempoOverride")
        val _columnIndexOfKeyOverride: Int = getColumnIndexOrThrow(_stmt, "keyOverride")
        val _columnIndexOfNotes: Int = getColumnIndexOrThrow(_stmt, "notes")
        val _result: MedleyRow?
        if (_stmt.step()) {
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          // Nullable overrides are checked with isNull, so an unset override reads back as null,
          // not 0, while a stored 120 reads back as 120.
          val _tmpTempoOverride: Int?
          if (_stmt.isNull(_columnIndexOfTempoOverride)) {
            _tmpTempoOverride = null
          } else {
            _tmpTempoOverride = _stmt.getLong(_columnIndexOfTempoOverride).toInt()
          }
          val _tmpKeyOverride: String?
          if (_stmt.isNull(_columnIndexOfKeyOverride)) {
            _tmpKeyOverride = null
          } else {
            _tmpKeyOverride = _stmt.getText(_columnIndexOfKeyOverride)
          }
          val _tmpNotes: String?
          if (_stmt.isNull(_columnIndexOfNotes)) {
            _tmpNotes = null
          } else {
            _tmpNotes = _stmt.getText(_columnIndexOfNotes)
          }
          _result = MedleyRow(_tmpId,_tmpTitle,_tmpTempoOverride,_tmpKeyOverride,_tmpNotes)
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
   * There is no ORDER BY, so the list order is whatever SQLite returns; an empty table gives an
   * empty list.
   */
  public override suspend fun allMedleys(): List<MedleyRow> {
    val _sql: String = "SELECT * FROM medleys"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfTempoOverride: Int = getColumnIndexOrThrow(_stmt, "tempoOverride")
        val _columnIndexOfKeyOverride: Int = getColumnIndexOrThrow(_stmt, "keyOverride")
        val _columnIndexOfNotes: Int = getColumnIndexOrThrow(_stmt, "notes")
        val _result: MutableList<MedleyRow> = mutableListOf()
        while (_stmt.step()) {
          val _item: MedleyRow
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpTempoOverride: Int?
          if (_stmt.isNull(_columnIndexOfTempoOverride)) {
            _tmpTempoOverride = null
          } else {
            _tmpTempoOverride = _stmt.getLong(_columnIndexOfTempoOverride).toInt()
          }
          val _tmpKeyOverride: String?
          if (_stmt.isNull(_columnIndexOfKeyOverride)) {
            _tmpKeyOverride = null
          } else {
            _tmpKeyOverride = _stmt.getText(_columnIndexOfKeyOverride)
          }
          val _tmpNotes: String?
          if (_stmt.isNull(_columnIndexOfNotes)) {
            _tmpNotes = null
          } else {
            _tmpNotes = _stmt.getText(_columnIndexOfNotes)
          }
          _item = MedleyRow(_tmpId,_tmpTitle,_tmpTempoOverride,_tmpKeyOverride,_tmpNotes)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun segmentsOf(medleyId: String): List<SegmentRow> {
    // Segments come back in play order, by ascending position; segments with equal positions have
    // no fixed order among themselves.
    val _sql: String = "SELECT * FROM segments WHERE medleyId = ? ORDER BY position ASC"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, medleyId)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfMedleyId: Int = getColumnIndexOrThrow(_stmt, "medleyId")
        val _columnIndexOfPosition: Int = getColumnIndexOrThrow(_stmt, "position")
        val _columnIndexOfSourceSongId: Int = getColumnIndexOrThrow(_stmt, "sourceSongId")
        val _columnIndexOfStartSectionId: Int = getColumnIndexOrThrow(_stmt, "startSectionId")
        val _columnIndexOfEndSectionId: Int = getColumnIndexOrThrow(_stmt, "endSectionId")
        val _columnIndexOfRepeatTimes: Int = getColumnIndexOrThrow(_stmt, "repeatTimes")
        val _columnIndexOfTransitionType: Int = getColumnIndexOrThrow(_stmt, "transitionType")
        val _columnIndexOfTransitionValue: Int = getColumnIndexOrThrow(_stmt, "transitionValue")
        val _columnIndexOfTransitionCueJson: Int = getColumnIndexOrThrow(_stmt,
            "transitionCueJson")
        val _columnIndexOfTempoOverride: Int = getColumnIndexOrThrow(_stmt, "tempoOverride")
        val _columnIndexOfKeyOverride: Int = getColumnIndexOrThrow(_stmt, "keyOverride")
        val _result: MutableList<SegmentRow> = mutableListOf()
        while (_stmt.step()) {
          val _item: SegmentRow
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpMedleyId: String
          _tmpMedleyId = _stmt.getText(_columnIndexOfMedleyId)
          val _tmpPosition: Int
          _tmpPosition = _stmt.getLong(_columnIndexOfPosition).toInt()
          val _tmpSourceSongId: String
          _tmpSourceSongId = _stmt.getText(_columnIndexOfSourceSongId)
          val _tmpStartSectionId: String
          _tmpStartSectionId = _stmt.getText(_columnIndexOfStartSectionId)
          val _tmpEndSectionId: String
          _tmpEndSectionId = _stmt.getText(_columnIndexOfEndSectionId)
          val _tmpRepeatTimes: Int
          // repeatTimes is non-null and narrowed from a 64-bit integer, so a stored 2 reads back
          // as 2.
          _tmpRepeatTimes = _stmt.getLong(_columnIndexOfRepeatTimes).toInt()
          val _tmpTransitionType: String
          _tmpTransitionType = _stmt.getText(_columnIndexOfTransitionType)
          // transitionValue and transitionCueJson are nullable and read only after an isNull
          // check; the JSON is returned as stored text and is not parsed here.
          val _tmpTransitionValue: Int?
          if (_stmt.isNull(_columnIndexOfTransitionValue)) {
            _tmpTransitionValue = null
          } else {
            _tmpTransitionValue = _stmt.getLong(_columnIndexOfTransitionValue).toInt()
          }
          val _tmpTransitionCueJson: String?
          if (_stmt.isNull(_columnIndexOfTransitionCueJson)) {
            _tmpTransitionCueJson = null
          } else {
            _tmpTransitionCueJson = _stmt.getText(_columnIndexOfTransitionCueJson)
          }
          val _tmpTempoOverride: Int?
          if (_stmt.isNull(_columnIndexOfTempoOverride)) {
            _tmpTempoOverride = null
          } else {
            _tmpTempoOverride = _stmt.getLong(_columnIndexOfTempoOverride).toInt()
          }
          val _tmpKeyOverride: String?
          if (_stmt.isNull(_columnIndexOfKeyOverride)) {
            _tmpKeyOverride = null
          } else {
            _tmpKeyOverride = _stmt.getText(_columnIndexOfKeyOverride)
          }
          // The arguments follow SegmentRow's constructor order, which must match the twelve
          // values read above.
          _item =
              SegmentRow(_tmpId,_tmpMedleyId,_tmpPosition,_tmpSourceSongId,_tmpStartSectionId,_tmpEndSectionId,_tmpRepeatTimes,_tmpTransitionType,_tmpTransitionValue,_tmpTransitionCueJson,_tmpTempoOverride,_tmpKeyOverride)
          _result.add(_item)
        }
        _result
      } finally {
        // finally closes the statement whether the loop finishes or a read throws.
        _stmt.close()
      }
    }
  }

  /**
   * Deletes all segments of the medley in one statement; when none match, nothing happens.
   */
  public override suspend fun deleteSegmentsOf(medleyId: String) {
    val _sql: String = "DELETE FROM segments WHERE medleyId = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, medleyId)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Deletes only the medleys row; its segments stay unless deleteSegmentsOf is also called.
   */
  public override suspend fun deleteMedley(id: String) {
    val _sql: String = "DELETE FROM medleys WHERE id = ?"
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

  /**
   * Returns the ids of medleys that have at least one segment taken from songId; DISTINCT lists a
   * medley once even when several of its segments use the same song.
   */
  public override suspend fun medleysReferencing(songId: String): List<String> {
    val _sql: String = "SELECT DISTINCT medleyId FROM segments WHERE sourceSongId = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, songId)
        val _result: MutableList<String> = mutableListOf()
        while (_stmt.step()) {
          val _item: String
          // Column 0 is medleyId, the only column selected; without ORDER BY, the order is not
          // fixed.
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
   * The converter list sits on the companion, so it can be read without a DAO instance.
   */
  public companion object {
    /**
     * Empty because every column is plain text or integer.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
