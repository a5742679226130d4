/*
 * Defines the schema steps from version 1 to 3 as Room Migration objects, each running raw SQL on
 * the open connection. Step 1 to 2 only adds nullable columns, so existing rows stay valid, then
 * backfills one of them. Step 2 to 3 creates the executions table and three indices. The SQL has
 * to match the schema Room expects for the target version, or Room's schema check after migrating
 * rejects it.
 */
package dev.selvadex.data.db

import androidx.room.migration.Migration
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL

/** v1 -> v2: adds measure-change JSON to sections and the declaring section id to cues. */
val MIGRATION_1_2: Migration = object : Migration(1, 2) {
    override fun migrate(connection: SQLiteConnection) {
        connection.execSQL("ALTER TABLE `sections` ADD COLUMN `measureChangesJson` TEXT")
        connection.execSQL("ALTER TABLE `section_cues` ADD COLUMN `declaredInSectionId` TEXT")
        connection.execSQL("ALTER TABLE `song_default_cues` ADD COLUMN `declaredInSectionId` TEXT")
        // Existing section cues are marked as declared in their own section; song default cues
        // keep NULL in the new column.
        connection.execSQL(
            "UPDATE `section_cues` SET `declaredInSectionId` = `sectionId` WHERE `declaredInSectionId` IS NULL",
        )
    }
}

/** v2 -> v3: adds the `executions` table and its indices. */
val MIGRATION_2_3: Migration = object : Migration(2, 3) {
    override fun migrate(connection: SQLiteConnection) {
        // IF NOT EXISTS lets this step run without error where the table or an index already
        // exists.
        connection.execSQL(
            "CREATE TABLE IF NOT EXISTS `executions` (" +
                "`id` TEXT NOT NULL, " +
                "`eventId` TEXT NOT NULL, " +
                "`eventTitle` TEXT NOT NULL, " +
                "`targetKind` TEXT NOT NULL, " +
                "`targetId` TEXT NOT NULL, " +
                "`targetTitle` TEXT NOT NULL, " +
                "`startedAtEpochMs` INTEGER NOT NULL, " +
                "`finishedAtEpochMs` INTEGER NOT NULL, " +
                "`partial` INTEGER NOT NULL, " +
                "`extentPercent` INTEGER NOT NULL, " +
                "PRIMARY KEY(`id`))",
        )
        connection.execSQL(
            "CREATE INDEX IF NOT EXISTS `index_executions_targetKind_targetId` " +
                "ON `executions` (`targetKind`, `targetId`)",
        )
        connection.execSQL(
            "CREATE INDEX IF NOT EXISTS `index_executions_finishedAtEpochMs` " +
                "ON `executions` (`finishedAtEpochMs`)",
        )
        connection.execSQL(
            "CREATE INDEX IF NOT EXISTS `index_executions_eventId` " +
                "ON `executions` (`eventId`)",
        )
    }
}
