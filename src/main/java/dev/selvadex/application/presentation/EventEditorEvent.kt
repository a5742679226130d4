/*
 * Defines the closed set of messages an event editor can receive. Some carry results from outside:
 * loaded song and medley options, a saved event, and feedback. The rest are user edits to the
 * event's fields and its item list, plus undo, redo and revert. Because the interface is sealed, a
 * when over these cases can be checked for exhaustiveness.
 */
package dev.selvadex.application.presentation

import dev.selvadex.domain.identity.EventItemId
import dev.selvadex.domain.music.Event
import dev.selvadex.domain.music.TargetRef

sealed interface EventEditorEvent {
    data class OptionsLoaded(
        val songs: List<SongOption>,
        val medleys: List<MedleyOption>,
    ) : EventEditorEvent

    data class Saved(
        val event: Event,
    ) : EventEditorEvent

    data class ApplyFeedback(
        val feedback: EditorMessages.Feedback,
    ) : EventEditorEvent

    data class SetTitle(
        val value: String,
    ) : EventEditorEvent

    data class SetDate(
        val value: String?,
    ) : EventEditorEvent

    data class SetNotes(
        val value: String?,
    ) : EventEditorEvent

    data class AppendItem(
        val target: TargetRef,
    ) : EventEditorEvent

    /**
     * Unlike the other item events, which address an item by its EventItemId, a move names list
     * positions, and nothing here checks that they are in range.
     */
    data class MoveItem(
        val fromIndex: Int,
        val toIndex: Int,
    ) : EventEditorEvent

    data class RemoveItem(
        val itemId: EventItemId,
    ) : EventEditorEvent

    data class SetItemDisplayName(
        val itemId: EventItemId,
        val value: String?,
    ) : EventEditorEvent

    data class SetItemNotes(
        val itemId: EventItemId,
        val value: String?,
    ) : EventEditorEvent

    data class SetItemTempoOverride(
        val itemId: EventItemId,
        val bpm: Int?,
    ) : EventEditorEvent

    data object Undo : EventEditorEvent

    data object Redo : EventEditorEvent

    data object Revert : EventEditorEvent
}
