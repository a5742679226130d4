package dev.selvadex.application.usecase

import dev.selvadex.domain.identity.EventId
import dev.selvadex.domain.identity.EventItemId
import dev.selvadex.domain.music.Tempo
import dev.selvadex.domain.ports.MonotonicTimeSource
import dev.selvadex.timing.clock.CueScheduler
import dev.selvadex.timing.clock.MusicalClock
import dev.selvadex.timing.timeline.Timeline

/**
 * Composición local de la ejecución: encadena la construcción de la línea de
 * tiempo del concierto con el arranque de una sesión sobre un [MusicalClock] y
 * su [CueScheduler].
 */
class PrepareExecution(
    private val buildTimeline: BuildEventTimeline,
    private val timeSource: MonotonicTimeSource,
) {

    /** Construye la línea de tiempo del concierto con los tempos en vivo dados. */
    suspend fun execute(eventId: EventId, liveTempoOverrides: Map<EventItemId, Tempo> = emptyMap()): BuildEventTimeline.Result =
        buildTimeline.execute(eventId, liveTempoOverrides)

    /** Sesión sobre una línea de tiempo ya construida. */
    fun sessionOf(timeline: Timeline): ExecutionSession {
        // Each session gets its own clock. The scheduler is driven by that same clock instance, so
        // cues follow the session's time.
        val clock = MusicalClock(timeline, timeSource)
        return ExecutionSession(timeline, clock, CueScheduler(clock))
    }
}
