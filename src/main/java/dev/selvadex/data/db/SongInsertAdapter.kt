/*
 * Inserts SongRow objects into songs: Room prepares the statement from createQuery, and bind fills
 * its six placeholders from one row per call, in column order.
 */
package dev.selvadex.data.db

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement

import dev.selvadex.data.entity.SongRow

class SongInsertAdapter : EntityInsertAdapter<SongRow>() {
  /**
   * Plain INSERT does not replace on conflict, so a conflicting row makes SQLite abort the
   * statement.
   */
  protected override fun createQuery(): String =
      "INSERT INTO `songs` (`id`,`title`,`baseTempo`,`baseKey`,`audioRef`,`notes`) VALUES (?,?,?,?,?,?)"

  protected override fun bind(statement: SQLiteStatement, entity: SongRow) {
    statement.bindText(1, entity.id)
    statement.bindText(2, entity.title)
    // Nullable fields bind SQL NULL when null; baseTempo is widened from Int to Long otherwise.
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
  }
}
