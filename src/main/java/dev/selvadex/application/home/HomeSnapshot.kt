/*
 * Builds the data for the Home screen from song, medley and event summaries, execution statistics
 * and the local user. homeSnapshot splits each repertoire into executable items and drafts, picks
 * the most recently played executable event as the one to continue, and ranks per-target
 * statistics into activity rows scaled against the top count. emptyHomeSnapshot gives the state
 * before anything is loaded, and the derived flags read the counts and totals.
 */
package dev.selvadex.application.home

import dev.selvadex.application.local.LocalUser
import dev.selvadex.application.port.EventSummary
import dev.selvadex.application.port.MedleySummary
import dev.selvadex.application.port.SongSummary
import dev.selvadex.application.stats.ExecutionSummary
import dev.selvadex.application.stats.StatisticsSnapshot

/**
 * Snapshot completo de datos para la pantalla Home.
 */
data class HomeSnapshot(
    val userName: String?,
    val sessionName: String,
    val counts: HomeRepertoireCounts,
    val continuation: HomeContinuation?,
    val activity: List<HomeActivity>,
    val totalExecutions: Int,
    val executedEvents: Int,
) {
    /**
     * Drafts are ignored here, because counts.isEmpty checks only songs, medleys and events, so a
     * user with only drafts has no repertoire.
     */
    val hasRepertoire: Boolean get() = !counts.isEmpty
    val hasHistory: Boolean get() = totalExecutions > 0
}

/** Snapshot vacío: sin repertorio, continuación ni actividad. */
fun emptyHomeSnapshot(): HomeSnapshot = HomeSnapshot(
    userName = null,
    sessionName = "Músico",
    counts = HomeRepertoireCounts(),
    continuation = null,
    activity = emptyList(),
    totalExecutions = 0,
    executedEvents = 0,
)

/**
 * Compone el snapshot a partir de los repertorios, la identidad del operador y la
 * medición de la sesión.
 * Función pura: misma entrada, mismo snapshot, sin tocar reloj ni almacén.
 */
fun homeSnapshot(
    songs: List<SongSummary>,
    medleys: List<MedleySummary>,
    events: List<EventSummary>,
    statistics: StatisticsSnapshot,
    user: LocalUser,
    nowMs: Long,
): HomeSnapshot {
    // El último conteo suma los elementos de los tres repertorios que no se pueden ejecutar.
    val repertoire = HomeRepertoireCounts(
        songs = songs.count { it.isExecutable },
        medleys = medleys.count { it.isExecutable },
        events = events.count { it.isExecutable },
        drafts = songs.count { !it.isExecutable } +
            medleys.count { !it.isExecutable } +
            events.count { !it.isExecutable },
    )

    // With no event statistics there is no continuation; on a tie in lastPlayedAtEpochMs,
    // maxByOrNull keeps the first entry.
    val lastEvent = statistics.byEvent
        .maxByOrNull { it.lastPlayedAtEpochMs }
    // The statistic is dropped when its event is missing from the list or is not executable, so
    // history alone never yields a continuation.
    val event = lastEvent?.let { stat -> events.firstOrNull { it.id == stat.eventId && it.isExecutable } }
    val continuation = if (lastEvent != null && event != null) {
        HomeContinuation(
            eventId = event.id,
            eventTitle = event.title,
            itemCount = event.itemCount,
            executionCount = lastEvent.executionCount,
            lastPlayedAtEpochMs = lastEvent.lastPlayedAtEpochMs,
            whenLabel = relativeDayLabel(lastEvent.lastPlayedAtEpochMs, nowMs),
        )
    } else {
        null
    }

    val ranked = statistics.byTarget
        .sortedWith(
            compareByDescending<ExecutionSummary> { it.totalCount }
                .thenByDescending { it.lastPlayedAtEpochMs }
                .thenBy { it.targetTitle.lowercase() },
        )
    // The list is sorted by descending count, so the first entry holds the maximum; with no
    // statistics the value is 0.
    val maxCount = ranked.firstOrNull()?.totalCount ?: 0
    // fraction scales each count to the top one: counts 8, 4 and 2 give 1.0, 0.5 and 0.25, and the
    // maxCount check avoids dividing by zero.
    val activity = ranked.map { summary ->
        HomeActivity(
            targetId = summary.targetId,
            title = summary.targetTitle,
            isMedley = summary.isMedley,
            count = summary.totalCount,
            fraction = if (maxCount == 0) 0f else summary.totalCount.toFloat() / maxCount.toFloat(),
        )
    }

    // A blank displayName becomes null, totalExecutions sums every target's count, and
    // executedEvents is the number of per-event entries.
    return HomeSnapshot(
        userName = user.displayName?.takeIf { it.isNotBlank() },
        sessionName = user.effectiveName,
        counts = repertoire,
        continuation = continuation,
        activity = activity,
        totalExecutions = statistics.byTarget.sumOf { it.totalCount },
        executedEvents = statistics.byEvent.size,
    )
}
