/*
 * Immutable snapshot of a live execution position: event, session epoch, sequence number, item,
 * section and measure position, tempo and playback state. isCoherent requires every index and
 * mtuInMeasure to be non-negative and the tempo to be above zero, and summary builds a one-line
 * display text.
 */
package dev.selvadex.application.live

import dev.selvadex.domain.identity.EventId
import dev.selvadex.domain.identity.SectionId
import dev.selvadex.domain.identity.SessionEpoch
import dev.selvadex.timing.clock.PlaybackState

data class ExecutionSnapshot(
    val eventId: EventId,
    val eventTitle: String,
    val epoch: SessionEpoch,
    val seq: Long,
    val itemIndex: Int,
    val occurrenceIndex: Int,
    val sectionId: SectionId?,
    val measureIndex: Int,
    val mtuInMeasure: Int,
    val tempoBpm: Int,
    val playback: PlaybackState,
    val isFinished: Boolean,
    /** Desfase en MTU, o [UNMEASURED_OFFSET] si aún no hay medida. */
    val offsetMtu: Int = UNMEASURED_OFFSET,
) {
    val isCoherent: Boolean
        get() = itemIndex >= 0 && occurrenceIndex >= 0 && measureIndex >= 0 && mtuInMeasure >= 0 && tempoBpm > 0

    /**
     * Shows the measure one-based, so measureIndex 0 prints as compas 1.
     */
    val summary: String
        get() =
            "item $itemIndex · seccion $occurrenceIndex · compas ${measureIndex + 1} · MTU $mtuInMeasure · " +
                "$tempoBpm bpm · ${playback.name}"

    companion object {
        const val UNMEASURED_OFFSET = -1
    }
}
