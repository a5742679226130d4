/*
 * Maps each editor event to a new immutable state through one exhaustive when. Song edits go
 * through the private helpers replaceSong and commit, which push a new song onto the history and
 * clear feedback. Missing sections, a rejected tempo and out-of-range moves only set error
 * feedback. Undo and redo detect no-ops by instance identity, while Revert and SaveFinished reset
 * the history to a given song and Loaded rebuilds the state from one.
 */
package dev.selvadex.application.presentation

import dev.selvadex.domain.identity.SectionId
import dev.selvadex.domain.music.AudioRef
import dev.selvadex.domain.music.Section
import dev.selvadex.domain.music.Song
import dev.selvadex.domain.music.Tempo
import dev.selvadex.domain.ports.IdGenerator

/**
 * Folds editor interactions into the next screen snapshot.
 *
 * Only song-content changes pass through `EditorHistory.commit`, so undo and redo keep their payload bound to the
 * document while feedback and flow flags never create undoable entries.
 */
object SongEditorReducer {
    /**
     * The IdGenerator is used only by DuplicateSection. For SetTempo, a non-null bpm that
     * Tempo.ofOrNull rejects falls through the elvis to the error branch, while a null bpm clears
     * the tempo as an undoable edit. SetTitle changes only titleInput and never touches the
     * history.
     */
    fun reduce(state: SongEditorState, event: SongEditorEvent, ids: IdGenerator): SongEditorState = when (event) {
        is SongEditorEvent.SetTitle -> state.copy(titleInput = event.value, feedback = null)
        is SongEditorEvent.SetTempo -> event.bpm?.let(Tempo::ofOrNull)?.let { tempo ->
            state.replaceSong { it.copy(baseTempo = tempo) }
        } ?: if (event.bpm == null) state.replaceSong { it.copy(baseTempo = null) } else state.copy(
            feedback = EditorMessages.Feedback("El tempo debe estar entre 20 y 400 BPM.", isError = true),
        )
        is SongEditorEvent.SetKey -> state.replaceSong { it.copy(baseKey = event.key) }
        is SongEditorEvent.SetNotes -> state.replaceSong { song ->
            song.copy(notes = event.value?.takeUnless(String::isBlank))
        }
        is SongEditorEvent.SetAudio -> state.replaceSong { song ->
            song.copy(audioRef = event.path?.takeUnless(String::isBlank)?.let(::AudioRef))
        }
        is SongEditorEvent.AddSection -> state.commit(state.song.copy(sections = state.song.sections + event.section))
            .copy(feedback = EditorMessages.SECTION_ADDED)
        is SongEditorEvent.UpdateSection -> {
            // indexOfFirst returns -1 when no section has this id, which selects the error branch.
            val index = state.song.sections.indexOfFirst { it.id == event.section.id }
            if (index < 0) {
                state.copy(feedback = EditorMessages.Feedback("Esa sección ya no está en la canción.", isError = true))
            } else {
                // The replaced section keeps its position, and toMutableList copies the list, so
                // the previous song's sections stay as they were in the history.
                state.commit(
                    state.song.copy(
                        sections = state.song.sections.toMutableList().also { sections -> sections[index] = event.section },
                    ),
                )
            }
        }
        is SongEditorEvent.RemoveSection -> {
            // Filtering by id drops every section with that id, so an unchanged size means none
            // matched.
            val remaining = state.song.sections.filterNot { it.id == event.sectionId }
            if (remaining.size == state.song.sections.size) {
                state.copy(feedback = EditorMessages.Feedback("Esa sección ya no está en la canción.", isError = true))
            } else {
                state.commit(state.song.copy(sections = remaining)).copy(feedback = EditorMessages.SECTION_DELETED)
            }
        }
        is SongEditorEvent.DuplicateSection -> {
            val original = state.song.sectionById(event.sectionId)
            if (original == null) {
                state.copy(feedback = EditorMessages.Feedback("Esa sección ya no está en la canción.", isError = true))
            } else {
                // The copy gets a fresh id; every other section field carries over.
                val duplicate = original.copy(id = SectionId(ids.newId()))
                // For sections [A, B, C], duplicating B (index 1) inserts the copy at index 2,
                // which gives [A, B, B', C].
                val originalIndex = state.song.sections.indexOfFirst { it.id == event.sectionId }
                state.commit(
                    state.song.copy(
                        sections = state.song.sections.toMutableList().also { it.add(originalIndex + 1, duplicate) },
                    ),
                ).copy(feedback = EditorMessages.SECTION_DUPLICATED)
            }
        }
        is SongEditorEvent.MoveSection -> when {
            // Both indices must be valid for the current list. toIndex is applied after the
            // removal, so moving index 0 to 2 in [A, B, C] gives [B, C, A].
            event.fromIndex !in state.song.sections.indices || event.toIndex !in state.song.sections.indices ->
                state.copy(feedback = EditorMessages.Feedback("No se pudo mover la sección.", isError = true))
            // The same index returns the state unchanged, with no history entry and no change to
            // feedback.
            event.fromIndex == event.toIndex -> state
            else -> state.commit(
                state.song.copy(
                    sections = state.song.sections.toMutableList().also { sections ->
                        val section = sections.removeAt(event.fromIndex)
                        sections.add(event.toIndex, section)
                    },
                ),
            )
        }
        SongEditorEvent.Undo -> state.undoState()
        SongEditorEvent.Redo -> state.redoState()
        // Resets the history to the stored baseline and restores titleInput from it. With no
        // baseline the event is ignored.
        SongEditorEvent.Revert -> state.baseline
            ?.let { baseline ->
                state.copy(
                    history = state.history.reset(baseline),
                    titleInput = baseline.title,
                    feedback = EditorMessages.REVERTED,
                )
            }
            ?: state
        is SongEditorEvent.Loaded -> SongEditorState.of(event.song, event.inboundReferences)
        is SongEditorEvent.Failed -> state.copy(feedback = event.feedback, isSaving = false)
        // Clears old feedback so a previous error is not still shown while the save runs.
        SongEditorEvent.SaveStarted -> state.copy(feedback = null, isSaving = true)
        is SongEditorEvent.SaveFinished -> state.copy(
            history = state.history.reset(event.saved),
            baseline = event.saved,
            titleInput = event.saved.title,
            feedback = if (event.saved.isExecutable()) {
                EditorMessages.SONG_SAVED
            } else {
                EditorMessages.SONG_SAVED_AS_DRAFT
            },
            isSaving = false,
        )
    }

    // The history returns the same instance when there is nothing to undo.
    private fun SongEditorState.undoState(): SongEditorState {
        val undone = history.undo()
        return if (undone === history) this else copy(
            history = undone,
            feedback = EditorMessages.UNDONE,
        )
    }

    // The history returns the same instance when there is nothing to redo.
    private fun SongEditorState.redoState(): SongEditorState {
        val redone = history.redo()
        return if (redone === history) this else copy(
            history = redone,
            feedback = EditorMessages.REDONE,
        )
    }

    /**
     * Applies the transform to history.current and commits the result. It also clears feedback, so
     * an earlier error goes away after a valid edit.
     */
    private fun SongEditorState.replaceSong(transform: (Song) -> Song): SongEditorState =
        copy(history = history.commit(transform(history.current)), feedback = null)

    /**
     * Like replaceSong but takes a finished song. This clears feedback, so callers that show a
     * message chain copy after it.
     */
    private fun SongEditorState.commit(song: Song): SongEditorState =
        copy(history = history.commit(song), feedback = null)
}
