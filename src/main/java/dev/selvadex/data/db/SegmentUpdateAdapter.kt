/*
 * Binds a SegmentRow to an UPDATE that rewrites all twelve segments columns for the row whose id
 * matches. Parameters 1 to 12 follow the same order and null handling as the insert adapter.
 * Parameter 13 repeats the id for the WHERE clause, so the statement has thirteen placeholders.
 */
package dev.selvadex.data.db

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.sqlite.SQLiteStatement

import dev.selvadex.data.entity.SegmentRow

class SegmentUpdateAdapter internal constructor() : EntityDeleteOrUpdateAdapter<SegmentRow>() {
    override fun createQuery(): String =
        "UPDATE `segments` SET `id` = ?,`medleyId` = ?,`position` = ?,`sourceSongId` = ?,`startSectionId` = ?,`endSectionId` = ?,`repeatTimes` = ?,`transitionType` = ?,`transitionValue` = ?,`transitionCueJson` = ?,`tempoOverride` = ?,`keyOverride` = ? WHERE `id` = ?"

    /**
     * medleyId and position are rewritten too, so an update can move a segment to another medley
     * or slot without a delete.
     */
    override fun bind(statement: SQLiteStatement, entity: SegmentRow) {
        statement.bindText(index = 1, value = entity.id)
        statement.bindText(index = 2, value = entity.medleyId)
        statement.bindLong(index = 3, value = entity.position.toLong())
        statement.bindText(index = 4, value = entity.sourceSongId)
        statement.bindText(index = 5, value = entity.startSectionId)
        statement.bindText(index = 6, value = entity.endSectionId)
        statement.bindLong(index = 7, value = entity.repeatTimes.toLong())
        statement.bindText(index = 8, value = entity.transitionType)
        val _tmptransitionValue: Int? = entity.transitionValue
        if (_tmptransitionValue == null) {
            statement.bindNull(index = 9)
        } else {
            statement.bindLong(index = 9, value = _tmptransitionValue.toLong())
        }
        val _tmptransitionCueJson: String? = entity.transitionCueJson
        if (_tmptransitionCueJson == null) {
            statement.bindNull(index = 10)
        } else {
            statement.bindText(index = 10, value = _tmptransitionCueJson)
        }
        val _tmptempoOverride: Int? = entity.tempoOverride
        if (_tmptempoOverride == null) {
            statement.bindNull(index = 11)
        } else {
            statement.bindLong(index = 11, value = _tmptempoOverride.toLong())
        }
        val _tmpkeyOverride: String? = entity.keyOverride
        if (_tmpkeyOverride == null) {
            statement.bindNull(index = 12)
        } else {
            statement.bindText(index = 12, value = _tmpkeyOverride)
        }
        // Without this final bind the WHERE id placeholder would stay unbound; a row whose id is
        // not stored matches nothing and the update changes no rows.
        statement.bindText(index = 13, value = entity.id)
    }
}
