/*
 * Updates a songs row from a SongRow through Room: the UPDATE sets all six columns from parameters
 * 1 to 6 and finds the row with parameter 7. Null fields are written as SQL NULL, clearing
 * whatever the column held.
 */
package dev.selvadex.data.db

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.sqlite.SQLiteStatement

import dev.selvadex.data.entity.SongRow

class SongUpdateAdapter : EntityDeleteOrUpdateAdapter<SongRow>() {
  protected override fun createQuery(): String =
      "UPDATE `songs` SET `id` = ?,`title` = ?,`baseTempo` = ?,`baseKey` = ?,`audioRef` = ?,`notes` = ? WHERE `id` = ?"

  protected override fun bind(statement: SQLiteStatement, entity: SongRow) {
    statement.bindText(1, entity.id)
    statement.bindText(2, entity.title)
    val _tmpBaseTempo: Int? = entity.baseTempo
    if (_tmpBaseTempo == null) {
      statement.bindNull(3)
    } else {
      statement.bindLong(3, _tmpBaseTempo.toLong())
    }
    val _tmpBaseKey: String? = entity.baseKey
    if (_tmpBaseKey == null) {
      statement.bindNull(4)
    } else {
      statement.bindText(4, _tmpBaseKey)
    }
    val _tmpAudioRef: String? = entity.audioRef
    if (_tmpAudioRef == null) {
      statement.bindNull(5)
    } else {
      statement.bindText(5, _tmpAudioRef)
    }
    val _tmpNotes: String? = entity.notes
    if (_tmpNotes == null) {
      statement.bindNull(6)
    } else {
      statement.bindText(6, _tmpNotes)
    }
    // The WHERE parameter reuses entity.id, so setting id leaves it unchanged, and an id with no
    // stored row updates nothing.
    statement.bindText(7, entity.id)
  }
}
