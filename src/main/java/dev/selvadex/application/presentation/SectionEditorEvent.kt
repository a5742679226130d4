/*
 * Defines the closed set of edits a section editor can receive, each case carrying only the data
 * that one edit needs. Because the interface is sealed, a `when` over it can be exhaustive, so
 * adding a case makes every such `when` cover it.
 */
package dev.selvadex.application.presentation

import dev.selvadex.domain.identity.CueId
import dev.selvadex.domain.music.ChordEvent
import dev.selvadex.domain.music.Cue
import dev.selvadex.domain.music.Key
import dev.selvadex.domain.music.Section
import dev.selvadex.domain.music.SectionKind
import dev.selvadex.domain.music.TimeSignature

sealed interface SectionEditorEvent {
    data class SetKind(val kind: SectionKind) : SectionEditorEvent
    data class SetName(val value: String) : SectionEditorEvent
    data class SetMeasureCount(val value: Int) : SectionEditorEvent
    data class SetSubdivisions(val value: Int) : SectionEditorEvent
    data class SetDurationOpen(val open: Boolean) : SectionEditorEvent
    data class SetNotes(val value: String?) : SectionEditorEvent
    data class SetTempoOverride(val bpm: Int?) : SectionEditorEvent
    data class SetKeyOverride(val key: Key?) : SectionEditorEvent
    data class SetTimeSignature(val numerator: Int, val denominator: Int) : SectionEditorEvent
    /**
     * The nullable signature lets one event carry either a time signature or null for the measure
     * at that index.
     */
    data class SetMeasureChange(val measureIndex: Int, val signature: TimeSignature?) : SectionEditorEvent
    /**
     * Undo, Redo and Revert are payload-free singletons, so each compares equal to itself by type
     * alone.
     */
    data object Undo : SectionEditorEvent
    data object Redo : SectionEditorEvent
    data object Revert : SectionEditorEvent
    data class Saved(val section: Section) : SectionEditorEvent
    data class SetRepeat(val times: Int) : SectionEditorEvent
    data class AddCue(val cue: Cue) : SectionEditorEvent
    data class UpdateCue(val cue: Cue) : SectionEditorEvent
    data class RemoveCue(val cueId: CueId) : SectionEditorEvent
    /**
     * Chord cells are addressed by a measure index plus an offset within that measure, matching
     * RemoveChord and SetChordLabel.
     */
    data class SetChordAt(val measureIndex: Int, val mtuInMeasure: Int, val chord: ChordEvent?) : SectionEditorEvent
    data class RemoveChord(val measureIndex: Int, val mtuInMeasure: Int) : SectionEditorEvent

    /**
     * Sets the text [label] of the chord cell at ([measureIndex], [mtuInMeasure]).
     */
    data class SetChordLabel(val measureIndex: Int, val mtuInMeasure: Int, val label: String?) : SectionEditorEvent
    data class SetCustomLabel(val value: String?) : SectionEditorEvent

    data class ApplyFeedback(val feedback: EditorMessages.Feedback) : SectionEditorEvent
}
