package dev.selvadex.application.presentation

import dev.selvadex.domain.music.Event

/**
 * Estado completo del editor de eventos: todo lo que la interfaz renderiza,
 * derivable sin I/O. El repertorio y sus metadatos navegan bajo la misma
 * [history], mientras el texto del título vive aparte.
 */
data class EventEditorState(
    val history: EditorHistory<Event>,
    val titleInput: String,
    val baseline: Event?,
    /** Catálogo ofrecido por el selector de añadido. */
    val availableSongs: List<SongOption> = emptyList(),
    val availableMedleys: List<MedleyOption> = emptyList(),
    /** Pendientes vigentes del editor. */
    val issues: List<EditorIssue> = emptyList(),
    /** Último aviso (null = sin mensaje). */
    val feedback: EditorMessages.Feedback? = null,
) {
    /** El Event en el HEAD del historial. */
    val event: Event get() = history.current

    /**
     * Hay cambios sin guardar si no hay línea base, si el HEAD difiere de ella
     * o si el título tecleado difiere del título del HEAD.
     */
    val isDirty: Boolean
        get() = baseline == null || baseline != history.current ||
            titleInput != event.title

    /** El título tecleado no está en blanco. */
    val hasSavableTitle: Boolean get() = titleInput.isNotBlank()

    /** El Event a persistir: el último título tecleado pisa al del HEAD. */
    fun toEvent(): Event {
        // Surrounding spaces are trimmed: "  Gala " gives "Gala". A blank input falls back to the
        // HEAD title, so a saved event never gets a blank title from here.
        val title = titleInput.trim().ifBlank { event.title }
        return event.copy(title = title)
    }

    val canUndo: Boolean get() = history.canUndo
    val canRedo: Boolean get() = history.canRedo

    companion object {
        /**
         * The baseline is the given event and the title text matches it, so a fresh state is not
         * dirty.
         */
        fun of(event: Event): EventEditorState = EventEditorState(
            history = EditorHistory(event),
            titleInput = event.title,
            baseline = event,
        )
    }
}
