/*
 * Rewrites an existing sections row from a SectionRow through Room: createQuery gives an UPDATE
 * that sets all sixteen columns, and bind fills parameters 1 to 16 in column order plus parameter
 * 17 for the WHERE clause. Nullable fields are written as SQL NULL when null, so an update clears
 * any column the row leaves empty rather than keeping the old value.
 */
package dev.selvadex.data.db

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.sqlite.SQLiteStatement

import dev.selvadex.data.entity.SectionRow

class SectionUpdateAdapter : EntityDeleteOrUpdateAdapter<SectionRow>() {
  protected override fun createQuery(): String =
      "UPDATE `sections` SET `id` = ?,`songId` = ?,`position` = ?,`kind` = ?,`name` = ?,`customLabel` = ?,`durationType` = ?,`measureCount` = ?,`timeSignature` = ?,`measureChangesJson` = ?,`subdivisions` = ?,`repeatTimes` = ?,`tempoOverride` = ?,`keyOverride` = ?,`audioRef` = ?,`notes` = ? WHERE `id` = ?"

  protected override fun bind(statement: SQLiteStatement, entity: SectionRow) {
    statement.bindText(1, entity.id)
    statement.bindText(2, entity.songId)
    statement.bindLong(3, entity.position.toLong())
    statement.bindText(4, entity.kind)
    statement.bindText(5, entity.name)
    val _tmpCustomLabel: String? = entity.customLabel
    if (_tmpCustomLabel == null) {
      statement.bindNull(6)
    } else {
      statement.bindText(6, _tmpCustomLabel)
    }
    statement.bindText(7, entity.durationType)
    // Int fields are widened with toLong before binding, which keeps every value exact.
    val _tmpMeasureCount: Int? = entity.measureCount
    if (_tmpMeasureCount == null) {
      statement.bindNull(8)
    } else {
      statement.bindLong(8, _tmpMeasureCount.toLong())
    }
    statement.bindText(9, entity.timeSignature)
    val _tmpMeasureChangesJson: String? = entity.measureChangesJson
    if (_tmpMeasureChangesJson == null) {
      statement.bindNull(10)
    } else {
      statement.bindText(10, _tmpMeasureChangesJson)
    }
    statement.bindLong(11, entity.subdivisions.toLong())
    statement.bindLong(12, entity.repeatTimes.toLong())
    val _tmpTempoOverride: Int? = entity.tempoOverride
    if (_tmpTempoOverride == null) {
      statement.bindNull(13)
    } else {
      statement.bindLong(13, _tmpTempoOverride.toLong())
    }
    val _tmpKeyOverride: String? = entity.keyOverride
    if (_tmpKeyOverride == null) {
      statement.bindNull(14)
    } else {
      statement.bindText(14, _tmpKeyOverride)
    }
    val _tmpAudioRef: String? = entity.audioRef
    if (_tmpAudioRef == null) {
      statement.bindNull(15)
    } else {
      statement.bindText(15, _tmpAudioRef)
    }
    val _tmpNotes: String? = entity.notes
    if (_tmpNotes == null) {
      statement.bindNull(16)
    } else {
      statement.bindText(16, _tmpNotes)
    }
    // The same id fills the WHERE parameter, so the row is found by its current id and SET `id` =
    // ? writes back that same value.
    statement.bindText(17, entity.id)
  }
}
