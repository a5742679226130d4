/*
 * User actions for the song editor, each a data class or data object, so payload events compare by
 * value. The interface is sealed, so a Kotlin `when` over it can cover every case without an else
 * branch.
 */
package dev.selvadex.application.presentation

import dev.selvadex.domain.identity.SectionId
import dev.selvadex.domain.music.Key
import dev.selvadex.domain.music.Section
import dev.selvadex.domain.music.Song

/** User intent for the song editor. */
sealed interface SongEditorEvent {
    data class Loaded(val song: Song, val inboundReferences: List<String>) : SongEditorEvent
    data class SetTitle(val value: String) : SongEditorEvent
    /**
     * Key, tempo and notes take nullable values, so null can be sent as a value in its own right.
     */
    data class SetKey(val key: Key?) : SongEditorEvent
    data class SetTempo(val bpm: Int?) : SongEditorEvent
    /** [path] = the file location of the audio, or null. */
    data class SetAudio(val path: String?) : SongEditorEvent
    data class SetNotes(val value: String?) : SongEditorEvent

    data class AddSection(val section: Section) : SongEditorEvent
    data class UpdateSection(val section: Section) : SongEditorEvent
    data class RemoveSection(val sectionId: SectionId) : SongEditorEvent
    data class DuplicateSection(val sectionId: SectionId) : SongEditorEvent
    /**
     * Moves use two list positions, while removal and duplication use a SectionId.
     */
    data class MoveSection(val fromIndex: Int, val toIndex: Int) : SongEditorEvent

    /**
     * These carry no data, so each is one shared instance.
     */
    data object Undo : SongEditorEvent
    data object Redo : SongEditorEvent
    data object Revert : SongEditorEvent

    data object SaveStarted : SongEditorEvent
    /**
     * A save is reported in two steps: a start event, then a finish event that holds the saved
     * song.
     */
    data class SaveFinished(val saved: Song) : SongEditorEvent
    data class Failed(val feedback: EditorMessages.Feedback) : SongEditorEvent
}
