package dev.selvadex.application.stats

/**
 * Vista de las estadísticas: el agregado por objetivo (canción/medley) y
 * la cronología cruda de eventos. Canciones y medleys salen del mismo [byTarget] filtrando
 * por [ExecutionSummary.isMedley].
 */
data class StatisticsSnapshot(
    val byTarget: List<ExecutionSummary>,
    val byEvent: List<ExecutedEvent>,
) {
    /**
     * Filtered again on every access, so keep the result when reading it repeatedly.
     */
    val songs: List<ExecutionSummary> get() = byTarget.filter { !it.isMedley }
    val medleys: List<ExecutionSummary> get() = byTarget.filter { it.isMedley }
    /**
     * Empty only when neither the aggregate nor the event timeline has entries.
     */
    val isEmpty: Boolean get() = byTarget.isEmpty() && byEvent.isEmpty()
}
