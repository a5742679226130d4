/*
 * Maps a SegmentRow onto an INSERT into segments with twelve positional parameters, bound in the
 * column order of the query string. Required fields are bound directly as text or integers. The
 * four nullable ones, transition value, cue JSON and the tempo and key overrides, bind SQL NULL
 * when absent. Changing a column means updating the query and every index after it together.
 */
package dev.selvadex.data.db

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement

import dev.selvadex.data.entity.SegmentRow

class SegmentInsertAdapter internal constructor() : EntityInsertAdapter<SegmentRow>() {
    override fun createQuery(): String =
        "INSERT INTO `segments` (`id`,`medleyId`,`position`,`sourceSongId`,`startSectionId`,`endSectionId`,`repeatTimes`,`transitionType`,`transitionValue`,`transitionCueJson`,`tempoOverride`,`keyOverride`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?)"

    override fun bind(statement: SQLiteStatement, entity: SegmentRow) {
        statement.bindText(index = 1, value = entity.id)
        statement.bindText(index = 2, value = entity.medleyId)
        // position and repeatTimes are Ints widened to Long; position is the sort key segmentsOf
        // orders by.
        statement.bindLong(index = 3, value = entity.position.toLong())
        statement.bindText(index = 4, value = entity.sourceSongId)
        statement.bindText(index = 5, value = entity.startSectionId)
        statement.bindText(index = 6, value = entity.endSectionId)
        statement.bindLong(index = 7, value = entity.repeatTimes.toLong())
        statement.bindText(index = 8, value = entity.transitionType)
        // Example: a segment with transitionValue null and tempoOverride 120 binds NULL at index 9
        // and 120L at index 11.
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
    }
}
