package dev.selvadex.application.stats

/**
 * Puerto de persistencia de las estadísticas de ejecución.
 */
interface StatisticsRepository {
    suspend fun record(record: ExecutionRecord): Boolean
    suspend fun snapshot(): StatisticsSnapshot
    suspend fun count(): Int
}
