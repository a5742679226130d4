/*
 * Holds one cue evaluation's outcome: whether to fire, the optional cue, a reason text and a
 * clipped flag.
 */
package dev.selvadex.timing.clock

import dev.selvadex.domain.music.Cue

data class CueDecision(
    val fire: Boolean,
    val cue: Cue? = null,
    val reason: String = "",
    val clipped: Boolean = false,
)
