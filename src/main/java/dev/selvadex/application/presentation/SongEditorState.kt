/*
 * Holds the state of one song editor, deriving the shown song, dirty flag, undo and redo
 * availability and draft status from an EditorHistory of Song snapshots plus a separate title
 * text. The companion's of builds a fresh state where the baseline, the history start and the
 * title input all come from one song, so it starts not dirty. toSong merges the trimmed title into
 * the current snapshot for saving.
 */
package dev.selvadex.application.presentation

import dev.selvadex.application.usecase.SongDeletionImpact
import dev.selvadex.domain.identity.SongId
import dev.selvadex.domain.music.Song

/**
 * One song-editor view: the song's edit history plus title input, baseline, references and issues.
 */
public data class SongEditorState(
    val songId: SongId?,
    val history: EditorHistory<Song>,
    val titleInput: String,
    val baseline: Song?,
    val inboundReferences: List<String> = emptyList(),
    val referenceLabels: List<String> = emptyList(),
    val deletionImpact: SongDeletionImpact? = null,
    val issues: List<EditorIssue> = emptyList(),
    val feedback: EditorMessages.Feedback? = null,
    val isLoading: Boolean = false,
    val isSaving: Boolean = false,
) {
    val song: Song
        get() = history.current

    /**
     * Compared by equals; a null baseline always counts as dirty, and untrimmed input such as
     * "Intro " against title "Intro" also counts as dirty.
     */
    val isDirty: Boolean
        get() = baseline != history.current || titleInput != history.current.title

    val canUndo: Boolean
        get() = history.canUndo

    val canRedo: Boolean
        get() = history.canRedo

    val hasSavableTitle: Boolean
        get() = titleInput.isNotBlank()

    /**
     * A draft is a current snapshot that reports itself as not executable.
     */
    val isDraft: Boolean
        get() = !history.current.isExecutable()

    val sectionNames: List<String>
        get() = history.current.sections.map { it.name }

    /**
     * Input "  Verse " gives title "Verse", while blank input keeps the current title.
     */
    public fun toSong(): Song =
        history.current.copy(title = titleInput.trim().ifBlank { history.current.title })

    public companion object {
        public fun of(
            song: Song,
            inboundReferences: List<String> = emptyList(),
            referenceLabels: List<String> = emptyList(),
            deletionImpact: SongDeletionImpact? = null,
        ): SongEditorState = SongEditorState(
            songId = song.id,
            history = EditorHistory(song),
            titleInput = song.title,
            baseline = song,
            inboundReferences = inboundReferences,
            referenceLabels = referenceLabels,
            deletionImpact = deletionImpact,
        )
    }
}
