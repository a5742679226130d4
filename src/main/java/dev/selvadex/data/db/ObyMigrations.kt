package dev.selvadex.data.db

import androidx.room.migration.Migration

/**
 * The database version ladder.
 *
 * Each time `ObyDatabase.VERSION` is bumped, add a migration from the old
 * version to the new one and register it in [ALL].
 */
object ObyMigrations {
    /** Version-to-version ladder, for inspection. The actual `Migration` objects are in [ALL]. */
    val STEPS: List<Pair<Int, Int>> = listOf(1 to 2, 2 to 3)

    /** Registered migrations. Length must equal [STEPS] length. */
    val ALL: Array<Migration> = arrayOf(MIGRATION_1_2, MIGRATION_2_3)

    /** Human-readable summary of the ladder, one `from->to` entry per step. */
    fun registeredSteps(): List<String> = STEPS.map { (from, to) -> "$from->$to" }

    /** Schema version this catalogue migrates to. */
    val TARGET_VERSION: Int = ObyDatabase.VERSION
}
