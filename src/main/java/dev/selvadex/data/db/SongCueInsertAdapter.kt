/*
 * Writes SongCueRow objects into song_default_cues: Room prepares the statement from createQuery
 * and calls bind per row to fill ten placeholders in the order of the column list. The columns
 * mirror section_cues, except that the second one is songId rather than sectionId.
 */
package dev.selvadex.data.db

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement

import dev.selvadex.data.entity.SongCueRow

class SongCueInsertAdapter : EntityInsertAdapter<SongCueRow>() {
  /**
   * OR REPLACE deletes any stored row that conflicts on a key or unique column and inserts this
   * one in its place.
   */
  protected override fun createQuery(): String =
      "INSERT OR REPLACE INTO `song_default_cues` (`id`,`songId`,`scope`,`declaredInSectionId`,`destinationType`,`destinationValue`,`conditionType`,`conditionValue`,`anticipationMeasures`,`outputJson`) VALUES (?,?,?,?,?,?,?,?,?,?)"

  protected override fun bind(statement: SQLiteStatement, entity: SongCueRow) {
    statement.bindText(1, entity.id)
    statement.bindText(2, entity.songId)
    statement.bindText(3, entity.scope)
    val _tmpDeclaredInSectionId: String? = entity.declaredInSectionId
    if (_tmpDeclaredInSectionId == null) {
      statement.bindNull(4)
    } else {
      statement.bindText(4, _tmpDeclaredInSectionId)
    }
    statement.bindText(5, entity.destinationType)
    val _tmpDestinationValue: String? = entity.destinationValue
    if (_tmpDestinationValue == null) {
      statement.bindNull(6)
    } else {
      statement.bindText(6, _tmpDestinationValue)
    }
    statement.bindText(7, entity.conditionType)
    val _tmpConditionValue: String? = entity.conditionValue
    if (_tmpConditionValue == null) {
      statement.bindNull(8)
    } else {
      statement.bindText(8, _tmpConditionValue)
    }
    statement.bindLong(9, entity.anticipationMeasures.toLong())
    statement.bindText(10, entity.outputJson)
  }
}
