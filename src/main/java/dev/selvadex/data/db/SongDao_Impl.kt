/*
 * Runs the SongDao queries and writes against one RoomDatabase. Writes hand their rows to adapters
 * built once in init. Reads bind the id, look up column indices by name, turn each result row into
 * a row object and return a list or a single value. Every call gets its connection from
 * performSuspending: a read-only connection without a transaction for reads, and a writable one
 * inside a transaction for writes. replaceSong and deleteSongCascade wrap SongDao's own default
 * bodies in performInTransactionSuspending, so the single-step methods they chain run inside that
 * one outer transaction. The only state is the database handle and the five adapters, which are
 * fixed at construction and shared by every call.
 */
package dev.selvadex.data.db

import androidx.room.EntityInsertAdapter
import androidx.room.EntityUpsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performInTransactionSuspending
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import dev.selvadex.data.entity.ChordEventRow
import dev.selvadex.data.entity.SectionCueRow
import dev.selvadex.data.entity.SectionRow
import dev.selvadex.data.entity.SongCueRow
import dev.selvadex.data.entity.SongRow
import kotlin.reflect.KClass

/**
 * Implements SongDao over one RoomDatabase with the committed insert and update adapters. Every
 * query prepares its statement on the connection that performSuspending hands out, and closes it
 * before returning.
 */
@Suppress("UNCHECKED_CAST", "LocalVariableName", "RemoveRedundantQualifierName")
public class SongDao_Impl(
  __db: RoomDatabase,
) : SongDao {
  /**
   * The database every call draws its connections from. It is set once in init from the
   * constructor parameter of the same name, which it shadows.
   */
  private val __db: RoomDatabase

  /**
   * Used only by upsertSong. It is built once and reused on every call, so no adapter is created
   * per write.
   */
  private val __upsertAdapterOfSongRow: EntityUpsertAdapter<SongRow>

  private val __upsertAdapterOfSectionRow: EntityUpsertAdapter<SectionRow>

  /**
   * Plain insert adapters for the three list writes. SongDao declares OnConflictStrategy.REPLACE
   * for these inserts, and that rule decides what a clash with an existing key does.
   */
  private val __insertAdapterOfChordEventRow: EntityInsertAdapter<ChordEventRow>

  private val __insertAdapterOfSectionCueRow: EntityInsertAdapter<SectionCueRow>

  private val __insertAdapterOfSongCueRow: EntityInsertAdapter<SongCueRow>
  /**
   * Builds every adapter before any method can run, so the write methods below only reuse them.
   */
  init {
    this.__db = __db
    // An upsert tries the insert first and runs the update only when the insert hits a
    // uniqueness constraint, so an existing song keeps its row (and its rowid).
    this.__upsertAdapterOfSongRow = EntityUpsertAdapter<SongRow>(SongInsertAdapter(),
        SongUpdateAdapter())
    // Sections get the same insert-then-update handling as songs, so writing a section twice with
    // one id leaves a single row.
    this.__upsertAdapterOfSectionRow = EntityUpsertAdapter<SectionRow>(SectionInsertAdapter(),
        SectionUpdateAdapter())
    // insert takes the whole list in one call; an empty list writes nothing.
    this.__insertAdapterOfChordEventRow = ChordEventInsertAdapter()
    this.__insertAdapterOfSectionCueRow = SectionCueInsertAdapter()
    this.__insertAdapterOfSongCueRow = SongCueInsertAdapter()
  }

  /**
   * The arguments false, true ask for a writable connection and a transaction around the upsert,
   * so the insert attempt and any following update succeed or fail together.
   */
  public override suspend fun upsertSong(row: SongRow): Unit = performSuspending(__db, false, true)
      { _connection ->
    __upsertAdapterOfSongRow.upsert(_connection, row)
  }

  /**
   * The default replaceSong body calls this once per section, after deleteSectionsOf has removed
   * the song's old sections.
   */
  public override suspend fun upsertSection(row: SectionRow): Unit = performSuspending(__db, false,
      true) { _connection ->
    __upsertAdapterOfSectionRow.upsert(_connection, row)
  }

  /**
   * In replaceSong this runs only after every section has been upserted, so each chord's sectionId
   * already names a stored section when the chord is written.
   */
  public override suspend fun insertChords(rows: List<ChordEventRow>): Unit =
      performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfChordEventRow.insert(_connection, rows)
  }

  /**
   * Like insertChords, replaceSong calls this after the sections are in place, and before
   * insertDefaultCues.
   */
  public override suspend fun insertSectionCues(rows: List<SectionCueRow>): Unit =
      performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfSectionCueRow.insert(_connection, rows)
  }

  /**
   * Default cues belong to the song, not to a section. replaceSong clears them with
   * deleteDefaultCuesOf first, so the list given here becomes the whole new set.
   */
  public override suspend fun insertDefaultCues(rows: List<SongCueRow>): Unit =
      performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfSongCueRow.insert(_connection, rows)
  }

  /**
   * The default bodies of SongDao run inside one transaction; a failure rolls every write back.
   */
  public override suspend fun replaceSong(
    song: SongRow,
    sections: List<SectionRow>,
    chords: List<ChordEventRow>,
    sectionCues: List<SectionCueRow>,
    defaultCues: List<SongCueRow>,
  ): Unit = performInTransactionSuspending(__db) {
    // The qualified super call runs SongDao's default body. Calling replaceSong without the
    // qualifier would dispatch back to this override and recurse without end.
    super@SongDao_Impl.replaceSong(song, sections, chords, sectionCues, defaultCues)
  }

  /**
   * Wraps the default body so that deleting the sections, then the default cues, then the song row
   * happens inside this one transaction.
   */
  public override suspend fun deleteSongCascade(songId: String): Unit =
      performInTransactionSuspending(__db) {
    // Same reason as in replaceSong: without the super qualifier the call would re-enter this
    // override.
    super@SongDao_Impl.deleteSongCascade(songId)
  }

  /**
   * Reads one SongRow by id, or returns null when no row matches. LIMIT 1 stops the query after
   * the first match.
   */
  public override suspend fun song(id: String): SongRow? {
    // The named :id placeholder of the @Query becomes a positional ?, which is bound below.
    val _sql: String = "SELECT * FROM songs WHERE id = ? LIMIT 1"
    // The arguments true, false give a read-only connection and no transaction, because a single
    // SELECT needs neither.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // SQLite numbers parameters from 1, so index 1 is the only ? in the statement.
        _stmt.bindText(_argIndex, id)
        // Indices are looked up by name once, before stepping. If the result has no such column
        // the call throws here, so no row is read from the wrong place.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfBaseTempo: Int = getColumnIndexOrThrow(_stmt, "baseTempo")
        val _columnIndexOfBaseKey: Int = getColumnIndexOrThrow(_stmt, "baseKey")
        val _columnIndexOfAudioRef: Int = getColumnIndexOrThrow(_stmt, "audioRef")
        val _columnIndexOfNotes: Int = getColumnIndexOrThrow(_stmt, "notes")
        val _result: SongRow?
        if (_stmt.step()) {
          val _tmpId: String
          // id and title are read with no NULL check and go to SongRow as non-null strings.
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          // A NULL column reads as null, never as 0 or an empty string.
          val _tmpBaseTempo: Int?
          if (_stmt.isNull(_columnIndexOfBaseTempo)) {
            _tmpBaseTempo = null
          } else {
            // The value is read as a 64-bit long and narrowed to Int. A stored value outside the
            // Int range keeps only its low 32 bits: 4294967416 becomes 120.
            _tmpBaseTempo = _stmt.getLong(_columnIndexOfBaseTempo).toInt()
          }
          val _tmpBaseKey: String?
          if (_stmt.isNull(_columnIndexOfBaseKey)) {
            _tmpBaseKey = null
          } else {
            _tmpBaseKey = _stmt.getText(_columnIndexOfBaseKey)
          }
          val _tmpAudioRef: String?
          if (_stmt.isNull(_columnIndexOfAudioRef)) {
            _tmpAudioRef = null
          } else {
            _tmpAudioRef = _stmt.getText(_columnIndexOfAudioRef)
          }
          val _tmpNotes: String?
          if (_stmt.isNull(_columnIndexOfNotes)) {
            _tmpNotes = null
          } else {
            _tmpNotes = _stmt.getText(_columnIndexOfNotes)
          }
          // The arguments follow SongRow's constructor order (id, title, baseTempo, baseKey,
          // audioRef, notes). Changing the entity means changing this call and the index lookups
          // together.
          _result = SongRow(_tmpId,_tmpTitle,_tmpBaseTempo,_tmpBaseKey,_tmpAudioRef,_tmpNotes)
        } else {
          _result = null
        }
        _result
      } finally {
        // Closing in finally releases the statement even when the bind, a column lookup or a read
        // throws.
        _stmt.close()
      }
    }
  }

  /**
   * Returns every song in whatever order SQLite yields, since the query has no ORDER BY. An empty
   * table gives an empty list, not null.
   */
  public override suspend fun allSongs(): List<SongRow> {
    val _sql: String = "SELECT * FROM songs"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfBaseTempo: Int = getColumnIndexOrThrow(_stmt, "baseTempo")
        val _columnIndexOfBaseKey: Int = getColumnIndexOrThrow(_stmt, "baseKey")
        val _columnIndexOfAudioRef: Int = getColumnIndexOrThrow(_stmt, "audioRef")
        val _columnIndexOfNotes: Int = getColumnIndexOrThrow(_stmt, "notes")
        val _result: MutableList<SongRow> = mutableListOf()
        // Each step() moves to the next row, and the loop ends once the result is used up.
        while (_stmt.step()) {
          val _item: SongRow
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpBaseTempo: Int?
          if (_stmt.isNull(_columnIndexOfBaseTempo)) {
            _tmpBaseTempo = null
          } else {
            _tmpBaseTempo = _stmt.getLong(_columnIndexOfBaseTempo).toInt()
          }
          val _tmpBaseKey: String?
          if (_stmt.isNull(_columnIndexOfBaseKey)) {
            _tmpBaseKey = null
          } else {
            _tmpBaseKey = _stmt.getText(_columnIndexOfBaseKey)
          }
          val _tmpAudioRef: String?
          if (_stmt.isNull(_columnIndexOfAudioRef)) {
            _tmpAudioRef = null
          } else {
            _tmpAudioRef = _stmt.getText(_columnIndexOfAudioRef)
          }
          val _tmpNotes: String?
          if (_stmt.isNull(_columnIndexOfNotes)) {
            _tmpNotes = null
          } else {
            _tmpNotes = _stmt.getText(_columnIndexOfNotes)
          }
          _item = SongRow(_tmpId,_tmpTitle,_tmpBaseTempo,_tmpBaseKey,_tmpAudioRef,_tmpNotes)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * COUNT(*) with no GROUP BY produces one row holding the number of songs whose id matches, and
   * that number is returned as an Int.
   */
  public override suspend fun songExists(id: String): Int {
    val _sql: String = "SELECT COUNT(*) FROM songs WHERE id = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, id)
        val _result: Int
        if (_stmt.step()) {
          val _tmp: Int
          // Column 0 is the only column in the result. It is read by position, so no column name
          // has to be looked up.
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
   * Lists the song's sections sorted by their position column, lowest first. An unknown songId
   * gives an empty list.
   */
  public override suspend fun sectionsOf(songId: String): List<SectionRow> {
    val _sql: String = "SELECT * FROM sections WHERE songId = ? ORDER BY position ASC"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, songId)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfSongId: Int = getColumnIndexOrThrow(_stmt, "songId")
        val _columnIndexOfPosition: Int = getColumnIndexOrThrow(_stmt, "position")
        val _columnIndexOfKind: Int = getColumnIndexOrThrow(_stmt, "kind")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfCustomLabel: Int = getColumnIndexOrThrow(_stmt, "customLabel")
        val _columnIndexOfDurationType: Int = getColumnIndexOrThrow(_stmt, "durationType")
        val _columnIndexOfMeasureCount: Int = getColumnIndexOrThrow(_stmt, "measureCount")
        val _columnIndexOfTimeSignature: Int = getColumnIndexOrThrow(_stmt, "timeSignature")
        val _columnIndexOfMeasureChangesJson: Int = getColumnIndexOrThrow(_stmt,
            "measureChangesJson")
        val _columnIndexOfSubdivisions: Int = getColumnIndexOrThrow(_stmt, "subdivisions")
        val _columnIndexOfRepeatTimes: Int = getColumnIndexOrThrow(_stmt, "repeatTimes")
        val _columnIndexOfTempoOverride: Int = getColumnIndexOrThrow(_stmt, "tempoOverride")
        val _columnIndexOfKeyOverride: Int = getColumnIndexOrThrow(_stmt, "keyOverride")
        val _columnIndexOfAudioRef: Int = getColumnIndexOrThrow(_stmt, "audioRef")
        val _columnIndexOfNotes: Int = getColumnIndexOrThrow(_stmt, "notes")
        val _result: MutableList<SectionRow> = mutableListOf()
        while (_stmt.step()) {
          val _item: SectionRow
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpSongId: String
          _tmpSongId = _stmt.getText(_columnIndexOfSongId)
          val _tmpPosition: Int
          // position, subdivisions and repeatTimes are read without NULL checks and narrowed from
          // long to Int, like the tempo columns.
          _tmpPosition = _stmt.getLong(_columnIndexOfPosition).toInt()
          val _tmpKind: String
          _tmpKind = _stmt.getText(_columnIndexOfKind)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpCustomLabel: String?
          if (_stmt.isNull(_columnIndexOfCustomLabel)) {
            _tmpCustomLabel = null
          } else {
            _tmpCustomLabel = _stmt.getText(_columnIndexOfCustomLabel)
          }
          val _tmpDurationType: String
          _tmpDurationType = _stmt.getText(_columnIndexOfDurationType)
          val _tmpMeasureCount: Int?
          if (_stmt.isNull(_columnIndexOfMeasureCount)) {
            _tmpMeasureCount = null
          } else {
            _tmpMeasureCount = _stmt.getLong(_columnIndexOfMeasureCount).toInt()
          }
          val _tmpTimeSignature: String
          _tmpTimeSignature = _stmt.getText(_columnIndexOfTimeSignature)
          val _tmpMeasureChangesJson: String?
          if (_stmt.isNull(_columnIndexOfMeasureChangesJson)) {
            _tmpMeasureChangesJson = null
          } else {
            // The measure-change JSON stays raw text here; nothing in this method parses it.
            _tmpMeasureChangesJson = _stmt.getText(_columnIndexOfMeasureChangesJson)
          }
          val _tmpSubdivisions: Int
          _tmpSubdivisions = _stmt.getLong(_columnIndexOfSubdivisions).toInt()
          val _tmpRepeatTimes: Int
          _tmpRepeatTimes = _stmt.getLong(_columnIndexOfRepeatTimes).toInt()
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
          val _tmpAudioRef: String?
          if (_stmt.isNull(_columnIndexOfAudioRef)) {
            _tmpAudioRef = null
          } else {
            _tmpAudioRef = _stmt.getText(_columnIndexOfAudioRef)
          }
          val _tmpNotes: String?
          if (_stmt.isNull(_columnIndexOfNotes)) {
            _tmpNotes = null
          } else {
            _tmpNotes = _stmt.getText(_columnIndexOfNotes)
          }
          // Passes sixteen values in SectionRow's constructor order. Adding or reordering a column
          // means updating this call and the lookups above together.
          _item =
              SectionRow(_tmpId,_tmpSongId,_tmpPosition,_tmpKind,_tmpName,_tmpCustomLabel,_tmpDurationType,_tmpMeasureCount,_tmpTimeSignature,_tmpMeasureChangesJson,_tmpSubdivisions,_tmpRepeatTimes,_tmpTempoOverride,_tmpKeyOverride,_tmpAudioRef,_tmpNotes)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * The join keeps only chords whose section belongs to the song. Sorting by sectionId, then
   * position, keeps each section's chords together, but the sections come out in sectionId order,
   * not by their position. For example, section "b" at position 0 and section "a" at position 1
   * return the chords of "a" first.
   */
  public override suspend fun chordsOfSong(songId: String): List<ChordEventRow> {
    val _sql: String =
        "SELECT c.* FROM chord_events c JOIN sections s ON s.id = c.sectionId WHERE s.songId = ? ORDER BY c.sectionId, c.position"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, songId)
        // rowId is a column of the chord_events result and is kept as a full Long, with no
        // narrowing.
        val _columnIndexOfRowId: Int = getColumnIndexOrThrow(_stmt, "rowId")
        val _columnIndexOfSectionId: Int = getColumnIndexOrThrow(_stmt, "sectionId")
        val _columnIndexOfPosition: Int = getColumnIndexOrThrow(_stmt, "position")
        val _columnIndexOfMeasureIndex: Int = getColumnIndexOrThrow(_stmt, "measureIndex")
        val _columnIndexOfMtuInMeasure: Int = getColumnIndexOrThrow(_stmt, "mtuInMeasure")
        val _columnIndexOfSymbol: Int = getColumnIndexOrThrow(_stmt, "symbol")
        val _columnIndexOfBassNote: Int = getColumnIndexOrThrow(_stmt, "bassNote")
        val _columnIndexOfLabel: Int = getColumnIndexOrThrow(_stmt, "label")
        val _result: MutableList<ChordEventRow> = mutableListOf()
        while (_stmt.step()) {
          val _item: ChordEventRow
          val _tmpRowId: Long
          _tmpRowId = _stmt.getLong(_columnIndexOfRowId)
          val _tmpSectionId: String
          _tmpSectionId = _stmt.getText(_columnIndexOfSectionId)
          val _tmpPosition: Int
          _tmpPosition = _stmt.getLong(_columnIndexOfPosition).toInt()
          val _tmpMeasureIndex: Int
          _tmpMeasureIndex = _stmt.getLong(_columnIndexOfMeasureIndex).toInt()
          val _tmpMtuInMeasure: Int
          _tmpMtuInMeasure = _stmt.getLong(_columnIndexOfMtuInMeasure).toInt()
          val _tmpSymbol: String
          _tmpSymbol = _stmt.getText(_columnIndexOfSymbol)
          val _tmpBassNote: String?
          if (_stmt.isNull(_columnIndexOfBassNote)) {
            _tmpBassNote = null
          } else {
            _tmpBassNote = _stmt.getText(_columnIndexOfBassNote)
          }
          val _tmpLabel: String?
          if (_stmt.isNull(_columnIndexOfLabel)) {
            _tmpLabel = null
          } else {
            _tmpLabel = _stmt.getText(_columnIndexOfLabel)
          }
          // Arguments follow ChordEventRow's constructor order, from rowId through label.
          _item =
              ChordEventRow(_tmpRowId,_tmpSectionId,_tmpPosition,_tmpMeasureIndex,_tmpMtuInMeasure,_tmpSymbol,_tmpBassNote,_tmpLabel)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Fetches the cues of all of the song's sections in one query. A song with no sections, or with
   * no cues on them, yields an empty list.
   */
  public override suspend fun sectionCuesOfSong(songId: String): List<SectionCueRow> {
    // section_cues has no position column; its rowid keeps the order in which the cues were
    // written.
    val _sql: String =
        "SELECT q.* FROM section_cues q JOIN sections s ON s.id = q.sectionId WHERE s.songId = ? ORDER BY q.rowid"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, songId)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfSectionId: Int = getColumnIndexOrThrow(_stmt, "sectionId")
        val _columnIndexOfScope: Int = getColumnIndexOrThrow(_stmt, "scope")
        val _columnIndexOfDeclaredInSectionId: Int = getColumnIndexOrThrow(_stmt,
            "declaredInSectionId")
        val _columnIndexOfDestinationType: Int = getColumnIndexOrThrow(_stmt, "destinationType")
        val _columnIndexOfDestinationValue: Int = getColumnIndexOrThrow(_stmt, "destinationValue")
        val _columnIndexOfConditionType: Int = getColumnIndexOrThrow(_stmt, "conditionType")
        val _columnIndexOfConditionValue: Int = getColumnIndexOrThrow(_stmt, "conditionValue")
        val _columnIndexOfAnticipationMeasures: Int = getColumnIndexOrThrow(_stmt,
            "anticipationMeasures")
        val _columnIndexOfOutputJson: Int = getColumnIndexOrThrow(_stmt, "outputJson")
        val _result: MutableList<SectionCueRow> = mutableListOf()
        while (_stmt.step()) {
          val _item: SectionCueRow
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpSectionId: String
          _tmpSectionId = _stmt.getText(_columnIndexOfSectionId)
          val _tmpScope: String
          _tmpScope = _stmt.getText(_columnIndexOfScope)
          // declaredInSectionId, destinationValue and conditionValue are the only nullable cue
          // columns. The other columns go to SectionCueRow unchecked.
          val _tmpDeclaredInSectionId: String?
          if (_stmt.isNull(_columnIndexOfDeclaredInSectionId)) {
            _tmpDeclaredInSectionId = null
          } else {
            _tmpDeclaredInSectionId = _stmt.getText(_columnIndexOfDeclaredInSectionId)
          }
          val _tmpDestinationType: String
          _tmpDestinationType = _stmt.getText(_columnIndexOfDestinationType)
          val _tmpDestinationValue: String?
          if (_stmt.isNull(_columnIndexOfDestinationValue)) {
            _tmpDestinationValue = null
          } else {
            _tmpDestinationValue = _stmt.getText(_columnIndexOfDestinationValue)
          }
          val _tmpConditionType: String
          _tmpConditionType = _stmt.getText(_columnIndexOfConditionType)
          val _tmpConditionValue: String?
          if (_stmt.isNull(_columnIndexOfConditionValue)) {
            _tmpConditionValue = null
          } else {
            _tmpConditionValue = _stmt.getText(_columnIndexOfConditionValue)
          }
          val _tmpAnticipationMeasures: Int
          // anticipationMeasures is narrowed from long to Int in the same way as the other integer
          // columns.
          _tmpAnticipationMeasures = _stmt.getLong(_columnIndexOfAnticipationMeasures).toInt()
          val _tmpOutputJson: String
          _tmpOutputJson = _stmt.getText(_columnIndexOfOutputJson)
          // Arguments follow SectionCueRow's constructor order, ten values in all.
          _item =
              SectionCueRow(_tmpId,_tmpSectionId,_tmpScope,_tmpDeclaredInSectionId,_tmpDestinationType,_tmpDestinationValue,_tmpConditionType,_tmpConditionValue,_tmpAnticipationMeasures,_tmpOutputJson)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Reads the song's default cues directly from song_default_cues with no join, ordered by rowid
   * as sectionCuesOfSong is.
   */
  public override suspend fun defaultCuesOf(songId: String): List<SongCueRow> {
    val _sql: String = "SELECT * FROM song_default_cues WHERE songId = ? ORDER BY rowid"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, songId)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        // The columns match those of a section cue, except that songId takes the place of
        // sectionId, and the null checks below follow the same rules.
        val _columnIndexOfSongId: Int = getColumnIndexOrThrow(_stmt, "songId")
        val _columnIndexOfScope: Int = getColumnIndexOrThrow(_stmt, "scope")
        val _columnIndexOfDeclaredInSectionId: Int = getColumnIndexOrThrow(_stmt,
            "declaredInSectionId")
        val _columnIndexOfDestinationType: Int = getColumnIndexOrThrow(_stmt, "destinationType")
        val _columnIndexOfDestinationValue: Int = getColumnIndexOrThrow(_stmt, "destinationValue")
        val _columnIndexOfConditionType: Int = getColumnIndexOrThrow(_stmt, "conditionType")
        val _columnIndexOfConditionValue: Int = getColumnIndexOrThrow(_stmt, "conditionValue")
        val _columnIndexOfAnticipationMeasures: Int = getColumnIndexOrThrow(_stmt,
            "anticipationMeasures")
        val _columnIndexOfOutputJson: Int = getColumnIndexOrThrow(_stmt, "outputJson")
        val _result: MutableList<SongCueRow> = mutableListOf()
        while (_stmt.step()) {
          val _item: SongCueRow
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpSongId: String
          _tmpSongId = _stmt.getText(_columnIndexOfSongId)
          val _tmpScope: String
          _tmpScope = _stmt.getText(_columnIndexOfScope)
          val _tmpDeclaredInSectionId: String?
          if (_stmt.isNull(_columnIndexOfDeclaredInSectionId)) {
            _tmpDeclaredInSectionId = null
          } else {
            _tmpDeclaredInSectionId = _stmt.getText(_columnIndexOfDeclaredInSectionId)
          }
          val _tmpDestinationType: String
          _tmpDestinationType = _stmt.getText(_columnIndexOfDestinationType)
          val _tmpDestinationValue: String?
          if (_stmt.isNull(_columnIndexOfDestinationValue)) {
            _tmpDestinationValue = null
          } else {
            _tmpDestinationValue = _stmt.getText(_columnIndexOfDestinationValue)
          }
          val _tmpConditionType: String
          _tmpConditionType = _stmt.getText(_columnIndexOfConditionType)
          val _tmpConditionValue: String?
          if (_stmt.isNull(_columnIndexOfConditionValue)) {
            _tmpConditionValue = null
          } else {
            _tmpConditionValue = _stmt.getText(_columnIndexOfConditionValue)
          }
          val _tmpAnticipationMeasures: Int
          _tmpAnticipationMeasures = _stmt.getLong(_columnIndexOfAnticipationMeasures).toInt()
          val _tmpOutputJson: String
          _tmpOutputJson = _stmt.getText(_columnIndexOfOutputJson)
          // Arguments follow SongCueRow's constructor order, ten values in all.
          _item =
              SongCueRow(_tmpId,_tmpSongId,_tmpScope,_tmpDeclaredInSectionId,_tmpDestinationType,_tmpDestinationValue,_tmpConditionType,_tmpConditionValue,_tmpAnticipationMeasures,_tmpOutputJson)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Removes every section row of the song. A songId with no sections deletes nothing and raises no
   * error.
   */
  public override suspend fun deleteSectionsOf(songId: String) {
    val _sql: String = "DELETE FROM sections WHERE songId = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, songId)
        // A DELETE returns no rows, so one step() runs it to completion and its result is not
        // needed.
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * In deleteSongCascade this runs after deleteSectionsOf and before deleteSong. In replaceSong it
   * runs after the song row is upserted.
   */
  public override suspend fun deleteDefaultCuesOf(songId: String) {
    val _sql: String = "DELETE FROM song_default_cues WHERE songId = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, songId)
        // As with the other deletes, one step() runs the statement to completion.
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * On its own this touches only the songs table. deleteSongCascade removes the sections and
   * default cues before calling it.
   */
  public override suspend fun deleteSong(id: String) {
    val _sql: String = "DELETE FROM songs WHERE id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, id)
        // The step() result is ignored, so an id that matches no song is a no-op.
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Gives access to getRequiredConverters without an instance of the DAO.
   */
  public companion object {
    /**
     * Empty because every column is plain text or integer.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
