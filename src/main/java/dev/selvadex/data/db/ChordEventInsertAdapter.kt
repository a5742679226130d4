/*
 * Writes ChordEventRow objects into chord_events: Room prepares the statement from createQuery and
 * calls bind with each row to fill its eight placeholders in the order of the column list.
 */
package dev.selvadex.data.db

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement

import dev.selvadex.data.entity.ChordEventRow

class ChordEventInsertAdapter : EntityInsertAdapter<ChordEventRow>() {
  /**
   * OR REPLACE lets a row that hits a key or unique conflict replace the stored one instead of
   * failing, and nullif turns a bound rowId of 0 into NULL, so no explicit rowId is written for
   * it.
   */
  protected override fun createQuery(): String =
      "INSERT OR REPLACE INTO `chord_events` (`rowId`,`sectionId`,`position`,`measureIndex`,`mtuInMeasure`,`symbol`,`bassNote`,`label`) VALUES (nullif(?, 0),?,?,?,?,?,?,?)"

  protected override fun bind(statement: SQLiteStatement, entity: ChordEventRow) {
    statement.bindLong(1, entity.rowId)
    statement.bindText(2, entity.sectionId)
    statement.bindLong(3, entity.position.toLong())
    statement.bindLong(4, entity.measureIndex.toLong())
    statement.bindLong(5, entity.mtuInMeasure.toLong())
    statement.bindText(6, entity.symbol)
    val _tmpBassNote: String? = entity.bassNote
    if (_tmpBassNote == null) {
      statement.bindNull(7)
    } else {
      statement.bindText(7, _tmpBassNote)
    }
    val _tmpLabel: String? = entity.label
    if (_tmpLabel == null) {
      statement.bindNull(8)
    } else {
      statement.bindText(8, _tmpLabel)
    }
  }
}
