package dev.selvadex.data.db

import androidx.room.RoomDatabaseConstructor

/**
 * The constructor object that `@ConstructedBy` names on [ObyDatabase]: it builds the generated
 * [ObyDatabase_Impl].
 */
object ObyDatabaseConstructor : RoomDatabaseConstructor<ObyDatabase> {
    override fun initialize(): ObyDatabase = ObyDatabase_Impl()
}
