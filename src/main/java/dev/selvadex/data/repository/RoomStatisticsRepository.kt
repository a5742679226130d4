/*
 * Stores execution statistics in Room and reads them back. Every DAO call runs on the IO
 * dispatcher, so suspend callers never block their own thread. A record that fails to save comes
 * back as false. A snapshot joins two separate DAO queries, one grouped by target and one by
 * event.
 */
package dev.selvadex.data.repository

import dev.selvadex.application.stats.ExecutionRecord
import dev.selvadex.application.stats.StatisticsRepository
import dev.selvadex.application.stats.StatisticsSnapshot
import dev.selvadex.data.db.ExecutionDao
import dev.selvadex.data.db.ObyDatabase
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class RoomStatisticsRepository(private val db: ObyDatabase) : StatisticsRepository {

    /**
     * The getter calls db.executionDao() on every access instead of keeping one instance.
     */
    private val dao: ExecutionDao get() = db.executionDao()

    override suspend fun record(record: ExecutionRecord): Boolean = withContext(Dispatchers.IO) {
        // runCatching turns any exception from the insert into a false result instead of throwing
        // it to the caller.
        runCatching { dao.record(record.toRow()) }.isSuccess
    }

    override suspend fun snapshot(): StatisticsSnapshot = withContext(Dispatchers.IO) {
        StatisticsSnapshot(
            byTarget = dao.summaries().map { it.toSummary() },
            byEvent = dao.executedEvents().map { it.toExecutedEvent() },
        )
    }

    override suspend fun count(): Int = withContext(Dispatchers.IO) { dao.count() }
}
