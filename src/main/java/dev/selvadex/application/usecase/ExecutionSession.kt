package dev.selvadex.application.usecase

import dev.selvadex.timing.clock.CueDecision
import dev.selvadex.timing.clock.CueScheduler
import dev.selvadex.timing.clock.MusicalClock
import dev.selvadex.timing.timeline.Timeline

/**
 * The data-independent runtime unit: one clock, one timeline, one scheduler.
 * No song or medley knowledge.
 */
class ExecutionSession(
    val timeline: Timeline,
    val clock: MusicalClock,
    val cues: CueScheduler,
) {
    /**
     * Read through to the clock on each access, never cached.
     */
    val isPlaying: Boolean get() = clock.isPlaying
    /**
     * The session keeps no state between ticks.
     */
    fun tick(): CueDecision = cues.evaluate()
}
