/*
 * Builds `ObyDatabase` instances on the JVM by passing a Room builder, together with the chosen
 * migrations and driver, through `ObyDatabaseFactory.configure`. `open` is `builder` followed by
 * `build`. `inMemory` starts from Room's in-memory builder instead of a named file.
 */
package dev.selvadex.data.db

import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.sqlite.SQLiteDriver

/**
 * Construction point for a typed, migrated [ObyDatabase] on the JVM.
 *
 * - [open] — the file-backed store (`selvadex.db` by default).
 * - [inMemory] — a volatile, in-memory store.
 */
object JvmObyDatabaseFactory {
    fun open(
        name: String = "selvadex.db",
        driver: SQLiteDriver = ObyDatabaseFactory.defaultDriver(),
        migrations: Array<Migration> = ObyMigrations.ALL,
    ): ObyDatabase = builder(name, driver, migrations).build()

    /**
     * Data lives only in memory and is lost once the database is closed.
     */
    fun inMemory(
        driver: SQLiteDriver = ObyDatabaseFactory.defaultDriver(),
        migrations: Array<Migration> = ObyMigrations.ALL,
    ): ObyDatabase =
        ObyDatabaseFactory.configure(
            Room.inMemoryDatabaseBuilder<ObyDatabase>(factory = { ObyDatabase_Impl() }),
            migrations,
            driver,
        ).build()

    /**
     * Returns the configured but unbuilt builder, so callers can add further options before
     * calling `build`.
     */
    fun builder(
        name: String = "selvadex.db",
        driver: SQLiteDriver = ObyDatabaseFactory.defaultDriver(),
        migrations: Array<Migration> = ObyMigrations.ALL,
    ): RoomDatabase.Builder<ObyDatabase> =
        ObyDatabaseFactory.configure(
            Room.databaseBuilder<ObyDatabase>(name, factory = { ObyDatabase_Impl() }),
            migrations,
            driver,
        )
}
