/*
 * Binds a MedleyRow to an UPDATE of every medleys column, matched by id. Indices 1 to 5 mirror the
 * insert adapter's order, and the id is bound a second time as the sixth parameter for the WHERE
 * clause.
 */
package dev.selvadex.data.db

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.sqlite.SQLiteStatement

import dev.selvadex.data.entity.MedleyRow

class MedleyUpdateAdapter internal constructor() : EntityDeleteOrUpdateAdapter<MedleyRow>() {
    override fun createQuery(): String =
        "UPDATE `medleys` SET `id` = ?,`title` = ?,`tempoOverride` = ?,`keyOverride` = ?,`notes` = ? WHERE `id` = ?"

    override fun bind(statement: SQLiteStatement, entity: MedleyRow) {
        statement.bindText(index = 1, value = entity.id)
        statement.bindText(index = 2, value = entity.title)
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
        // Parameter 6 is the WHERE key; since it is the same id as parameter 1, an update never
        // moves a row to a different primary key.
        statement.bindText(index = 6, value = entity.id)
    }
}
