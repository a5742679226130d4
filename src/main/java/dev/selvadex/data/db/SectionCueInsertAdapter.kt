/*
 * Writes SectionCueRow objects into section_cues: Room builds the statement from createQuery, then
 * bind fills the ten placeholders for each row, with indices that follow the column list. Nullable
 * fields are bound as SQL NULL when null and as text otherwise.
 */
package dev.selvadex.data.db

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement

import dev.selvadex.data.entity.SectionCueRow

class SectionCueInsertAdapter : EntityInsertAdapter<SectionCueRow>() {
  /**
   * OR REPLACE means a row hitting a key or unique conflict deletes the stored row and takes its
   * place rather than failing the insert.
   */
  protected override fun createQuery(): String =
      "INSERT OR REPLACE INTO `section_cues` (`id`,`sectionId`,`scope`,`declaredInSectionId`,`destinationType`,`destinationValue`,`conditionType`,`conditionValue`,`anticipationMeasures`,`outputJson`) VALUES (?,?,?,?,?,?,?,?,?,?)"

  protected override fun bind(statement: SQLiteStatement, entity: SectionCueRow) {
    statement.bindText(1, entity.id)
    statement.bindText(2, entity.sectionId)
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
    // The Int count is widened to Long with toLong before binding, so its value stays exact.
    statement.bindLong(9, entity.anticipationMeasures.toLong())
    statement.bindText(10, entity.outputJson)
  }
}
