package dev.selvadex.timing.clock

import dev.selvadex.domain.music.Cue
import dev.selvadex.timing.timeline.Occurrence

/**
 * Evalua las intenciones al cierre de la seccion activa, una sola vez.
 * Dispara si "ahora" cae dentro de [boundary - anticipacion x duracion
 * del compas, boundary).
 */
class CueScheduler(private val clock: MusicalClock) {

    /** (elementIndex, endOffset de la occurrence, id de la cue) ya disparados. */
    private val fired = mutableSetOf<Triple<Int, Int, String>>()

    /**
     * Evalua el estado actual.
     */
    fun evaluate(): CueDecision {
        val occ = clock.currentOccurrence
        val endOffset = occ.endOffset
            ?: return CueDecision(fire = false, reason = "seccion abierta: sin boundary automatica")
        val cue = occ.winningCue
            ?: return CueDecision(fire = false, reason = "sin cue para esta boundary")

        if (clock.playbackState != PlaybackState.PLAYING) {
            return CueDecision(fire = false, cue = cue, reason = "no se evalua en estado ${clock.playbackState}")
        }

        // Element index and end offset are in the key, so the same cue id fires again at another
        // boundary.
        val key = Triple(clock.elementIndex, endOffset, cue.id.value)
        if (key in fired) {
            return CueDecision(fire = false, cue = cue, reason = "ya disparado")
        }

        val measureMtu = measureMtuOf(occ)
        // Example: endOffset 960, anticipation 2, 240 per measure gives 480; a start offset of 600
        // clips the window to 600.
        val desired = endOffset - cue.anticipation.measures * measureMtu
        // La ventana no puede empezar antes del inicio de la occurrence.
        val (windowStart, clipped) = if (desired < occ.startOffset) {
            occ.startOffset to true
        } else {
            desired to false
        }
        val now = clock.offset

        if (now < windowStart) {
            return CueDecision(fire = false, cue = cue, reason = "aun no")
        }
        // The window is half-open: at endOffset itself nothing fires.
        if (now >= endOffset) {
            return CueDecision(fire = false, cue = cue, reason = "ventana agotada")
        }

        // Marked only on firing, so early or paused evaluations can fire later.
        fired.add(key)
        return CueDecision(
            fire = true,
            cue = cue,
            reason = if (clipped) "disparo recortado" else "disparo normal",
            clipped = clipped,
        )
    }

    /**
     * Lets every key fire again.
     */
    fun reset() {
        fired.clear()
    }

    val firedCount: Int get() = fired.size

    private fun measureMtuOf(occ: Occurrence): Int = occ.mtuPerMeasureFirst
}
