package dev.selvadex.application.presentation

import dev.selvadex.application.usecase.RecorridoDeEjecucion
import dev.selvadex.domain.identity.SongId
import dev.selvadex.domain.music.Medley
import dev.selvadex.domain.music.Segment
import dev.selvadex.domain.music.Transition

/**
 * Input state of the medley editor: the composition being edited, with undo/redo through
 * [EditorHistory], plus a separately editable title that is applied on [toMedley].
 */
data class MedleyEditorState(
    val history: EditorHistory<Medley>,
    /** The title being typed — may diverge from `medley.title` while composing. */
    val titleInput: String,
    /** The composition as last loaded/saved; the comparison point for [isDirty]. */
    val baseline: Medley?,
    /** The songs offered to the picker — empty by default. */
    val availableSongs: List<SongOption> = emptyList(),
    /** The transport's execution walk — `null` by default. */
    val recorrido: RecorridoDeEjecucion? = null,
    /** Issues surfaced to the editor — empty by default. */
    val issues: List<EditorIssue> = emptyList(),
    /** Transient user-facing feedback — null when idle. */
    val feedback: EditorMessages.Feedback? = null,
) {
    /** The composition's current value. */
    val medley: Medley get() = history.current

    /**
     * Title typing is kept outside history, so these flags track only composition edits, and a
     * title change is never undone or redone.
     */
    val canUndo: Boolean get() = history.canUndo
    val canRedo: Boolean get() = history.canRedo

    /**
     * A whitespace-only title is unsavable, matching toMedley, which trims the input and would
     * otherwise quietly keep the current title.
     */
    val hasSavableTitle: Boolean get() = titleInput.isNotBlank()

    /** `true` when title or composition differ from the baseline (or no baseline / first save). */
    val isDirty: Boolean get() = baseline == null ||
        baseline != history.current ||
        titleInput != medley.title

    /**
     * The composition as it should be persisted: the current value with the typed title,
     * trimmed — falling back to the current title when left blank.
     */
    fun toMedley(): Medley =
        medley.copy(title = titleInput.trim().ifBlank { medley.title })

    /** The indices of the segments whose transition is a manual one. */
    val manualTransitions: List<Int>
        get() = medley.segments.mapIndexedNotNull { index, segment -> index.takeIf { segment.transition is Transition.Manual } }

    /**
     * Number of song occurrences the composition plays — the sum over every segment of
     * its repeat count times the number of sections [sectionCountOf] reports for its song.
     */
    fun occurrenceCount(sectionCountOf: (SongId) -> Int): Int =
        medley.segments.sumOf { segment ->
            segment.repeat.times * sectionCountOf(segment.source.songId)
        }

    /**
     * Seeding baseline with the same medley and titleInput with its title makes isDirty start
     * false; a composition without a baseline is always dirty instead.
     */
    companion object {
        /** Seeds the editor with a loaded composition (an untouched baseline). */
        fun of(medley: Medley): MedleyEditorState =
            MedleyEditorState(EditorHistory(medley), medley.title, medley)
    }
}
