/*
 * Represents each change and signal a medley editor can receive as an immutable value, covering
 * medley fields, per-segment settings, segment add, remove and move, history steps, and save and
 * option-loading results.
 */
package dev.selvadex.application.presentation

import dev.selvadex.domain.identity.SectionId
import dev.selvadex.domain.identity.SegmentId
import dev.selvadex.domain.identity.SongId
import dev.selvadex.domain.music.Key
import dev.selvadex.domain.music.Medley
import dev.selvadex.domain.music.Transition

/**
 * Being sealed, every implementation is listed here, so a when over these events can be exhaustive
 * without an else branch.
 */
sealed interface MedleyEditorEvent {
    data class SetTitle(val value: String) : MedleyEditorEvent
    data class SetNotes(val value: String?) : MedleyEditorEvent
    data class SetTempoOverride(val bpm: Int?) : MedleyEditorEvent
    data class SetKeyOverride(val key: Key?) : MedleyEditorEvent
    data class SetSegmentRange(val segmentId: SegmentId, val startSectionId: SectionId,
                               val endSectionId: SectionId) : MedleyEditorEvent
    data class SetSegmentRepeat(val segmentId: SegmentId, val times: Int) : MedleyEditorEvent
    data class SetSegmentTempoOverride(val segmentId: SegmentId, val bpm: Int?) :
        MedleyEditorEvent
    /**
     * Both section ids may be null here, unlike SetSegmentRange, where both bounds are required.
     */
    data class AddSegment(val songId: SongId, val startSectionId: SectionId?, val endSectionId: SectionId?) :
        MedleyEditorEvent
    data class RemoveSegment(val segmentId: SegmentId) : MedleyEditorEvent
    /**
     * This is the only segment event that addresses segments by list position instead of by
     * SegmentId.
     */
    data class MoveSegment(val fromIndex: Int, val toIndex: Int) : MedleyEditorEvent
    data class SetSegmentTransition(val segmentId: SegmentId, val transition: Transition) :
        MedleyEditorEvent
    /**
     * Undo, Redo and Revert carry no data, so each is a single data object.
     */
    data object Undo : MedleyEditorEvent
    data object Redo : MedleyEditorEvent
    data object Revert : MedleyEditorEvent
    data class Saved(val medley: Medley) : MedleyEditorEvent
    data class ApplyFeedback(val feedback: EditorMessages.Feedback) : MedleyEditorEvent
    data class OptionsLoaded(val songs: List<SongOption>) : MedleyEditorEvent
}
