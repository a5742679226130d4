/*
 * Declares the Room database over ten entity tables, registers the type converters and the
 * generated constructor, and exposes one DAO per area. VERSION is the schema version Room checks
 * on open. ObyMigrations reads it as its target, so the migration ladder must reach it.
 */
package dev.selvadex.data.db

import androidx.room.ConstructedBy
import androidx.room.Database
import androidx.room.RoomDatabase
import androidx.room.TypeConverters
import dev.selvadex.data.entity.ChordEventRow
import dev.selvadex.data.entity.EventItemRow
import dev.selvadex.data.entity.EventRow
import dev.selvadex.data.entity.ExecutionRow
import dev.selvadex.data.entity.MedleyRow
import dev.selvadex.data.entity.SectionCueRow
import dev.selvadex.data.entity.SectionRow
import dev.selvadex.data.entity.SegmentRow
import dev.selvadex.data.entity.SongCueRow
import dev.selvadex.data.entity.SongRow

/**
 * The app's Room database.
 *
 * Bumping [VERSION] requires registering the matching migration in
 * [ObyMigrations].
 *
 * The builder is configured by [ObyDatabaseFactory.configure].
 */
@Database(
    entities = [
        SongRow::class,
        SectionRow::class,
        ChordEventRow::class,
        SectionCueRow::class,
        SongCueRow::class,
        MedleyRow::class,
        SegmentRow::class,
        EventRow::class,
        EventItemRow::class,
        ExecutionRow::class,
    ],
    version = ObyDatabase.VERSION,
    exportSchema = true,
)
@TypeConverters(Converters::class)
@ConstructedBy(ObyDatabaseConstructor::class)
abstract class ObyDatabase : RoomDatabase() {
    abstract fun songDao(): SongDao
    abstract fun medleyDao(): MedleyDao
    abstract fun eventDao(): EventDao
    abstract fun executionDao(): ExecutionDao

    companion object {
        /** Room schema version. */
        const val VERSION = 3

        /** Logical database (file) name. */
        const val NAME = "selvadex.db"
    }
}
