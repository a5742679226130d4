package dev.selvadex.data.db

import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.sqlite.SQLiteDriver
import androidx.sqlite.driver.bundled.BundledSQLiteDriver

/**
 * Wires the migration ladder and the SQLite driver into a
 * [RoomDatabase.Builder].
 */
object ObyDatabaseFactory {
    /** SQLite driver used by default: the bundled one. */
    fun defaultDriver(): SQLiteDriver = BundledSQLiteDriver()

    /**
     * Arguments override the default migration ladder and the bundled driver. The same builder is
     * returned, so further calls can be chained.
     */
    fun configure(
        builder: RoomDatabase.Builder<ObyDatabase>,
        migrations: Array<Migration> = ObyMigrations.ALL,
        driver: SQLiteDriver = defaultDriver(),
    ): RoomDatabase.Builder<ObyDatabase> = builder
        .addMigrations(*migrations)
        .setDriver(driver)
}
