/*
 * Turns a MedleyRow into the parameters of a plain INSERT into medleys, binding the five columns
 * by 1-based index in the order the query lists them; nullable overrides and notes get an explicit
 * SQL NULL when absent.
 */
package dev.selvadex.data.db

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement

import dev.selvadex.data.entity.MedleyRow

class MedleyInsertAdapter internal constructor() : EntityInsertAdapter<MedleyRow>() {
    override fun createQuery(): String =
        "INSERT INTO `medleys` (`id`,`title`,`tempoOverride`,`keyOverride`,`notes`) VALUES (?,?,?,?,?)"

    override fun bind(statement: SQLiteStatement, entity: MedleyRow) {
        statement.bindText(index = 1, value = entity.id)
        statement.bindText(index = 2, value = entity.title)
        // Each nullable field is read into a local once so the null check and the bind see the
        // same value; tempoOverride is widened from Int because the statement binds integers only
        // as Long.
        val _tmptempoOverride: Int? = entity.tempoOverride
        if (_tmptempoOverride == null) {
            statement.bindNull(index = 3)
        } else {
            statement.bindLong(index = 3, value = _tmptempoOverride.toLong())
        }
        val _tmpkeyOverride: String? = entity.keyOverride
        if (_tmpkeyOverride == null) {
            statement.bindNull(index = 4)
        } else {
            statement.bindText(index = 4, value = _tmpkeyOverride)
        }
        val _tmpnotes: String? = entity.notes
        if (_tmpnotes == null) {
            statement.bindNull(index = 5)
        } else {
            statement.bindText(index = 5, value = _tmpnotes)
        }
    }
}
