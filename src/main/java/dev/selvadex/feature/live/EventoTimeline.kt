package dev.selvadex.feature.live

import dev.selvadex.application.live.LiveChord

/** Un evento minimo para el timeline (start en clicks de seccion, duracion hasta el siguiente). */
data class EventoTimeline(
    val chord: LiveChord,
    val startClick: Int,
    /** Exclusive. Para el ultimo evento se usa el final de la seccion. */
    val endClick: Int,
) {
    /**
     * Clamped so that the 0 placeholder, or an end before the start, gives a length of 0 instead
     * of a negative one.
     */
    val durationClick: Int
        get() = (endClick - startClick).coerceAtLeast(0)
}
