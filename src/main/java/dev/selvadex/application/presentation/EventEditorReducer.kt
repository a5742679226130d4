/*
 * Turns each editor event into a new EventEditorState without I/O, apart from drawing item ids
 * from the given IdGenerator. Changes to date, notes and the item list go through edit, which
 * commits the transformed HEAD to the history and clears the feedback. Changes to a single item go
 * through editItem, which first checks that the item still exists. Typing a title only changes
 * titleInput and never enters the history. A rejected operation leaves the history untouched and
 * sets an error Feedback.
 */
package dev.selvadex.application.presentation

import dev.selvadex.domain.identity.EventItemId
import dev.selvadex.domain.music.Event
import dev.selvadex.domain.music.EventItem
import dev.selvadex.domain.music.TargetRef
import dev.selvadex.domain.music.Tempo
import dev.selvadex.domain.ports.IdGenerator

/**
 * Motor puro del editor de eventos: transforma el estado del editor a partir
 * de un evento, sin acceder a E/S. Las ediciones del repertorio componen la
 * secuencia bajo la misma [EditorHistory] que rige sus metadatos.
 */
object EventEditorReducer {

    /**
     * Optional text fields store null for blank input through ifBlank, so SetDate("  ") stores a
     * null date.
     */
    fun reduce(
        state: EventEditorState,
        event: EventEditorEvent,
        ids: IdGenerator,
    ): EventEditorState = when (event) {
        is EventEditorEvent.SetTitle -> state.copy(titleInput = event.value, feedback = null)
        is EventEditorEvent.SetDate ->
            state.edit { it.copy(date = event.value?.ifBlank { null }) }
        is EventEditorEvent.SetNotes ->
            state.edit {
                it.copy(notes = event.value?.ifBlank { null })
            }
        is EventEditorEvent.AppendItem -> {
            // The id generator is consulted only after the target passes appendBlocker, so a
            // blocked append uses no id.
            val blocker = appendBlocker(state, event.target)
            if (blocker != null) state.copy(feedback = EditorMessages.Feedback(blocker, true))
            else state.edit {
                // The new item goes at the end of the list.
                it.copy(items = it.items + EventItem(id = EventItemId(ids.newId()), target = event.target))
            }
        }
        is EventEditorEvent.SetItemDisplayName ->
            state.editItem(event.itemId) {
                it.copy(displayName = event.value?.ifBlank { null })
            }
        is EventEditorEvent.SetItemNotes ->
            state.editItem(event.itemId) {
                it.copy(notes = event.value?.ifBlank { null })
            }
        is EventEditorEvent.SetItemTempoOverride ->
            if (event.bpm == null) state.editItem(event.itemId) { it.copy(tempoOverride = null) }
            else {
                // An out-of-range bpm produces only feedback and adds no history entry, so undo
                // does not have to step over it.
                val tempo = Tempo.ofOrNull(event.bpm)
                if (tempo == null) state.copy(
                    feedback = EditorMessages.Feedback("El tempo debe estar entre 20 y 400 BPM.", true),
                )
                else state.editItem(event.itemId) { it.copy(tempoOverride = tempo) }
            }
        is EventEditorEvent.RemoveItem -> {
            // Comparing sizes shows whether the id was present. If the id appears more than once,
            // every match is removed.
            val remaining = state.event.items.filterNot { it.id == event.itemId }
            if (remaining.size == state.event.items.size)
                state.copy(feedback = EditorMessages.Feedback("Ese elemento ya no está.", true))
            else state.edit { it.copy(items = remaining) }
        }
        is EventEditorEvent.MoveItem -> {
            val items = state.event.items
            // Both indices refer to the current HEAD list. An empty list makes every move invalid.
            val valid = event.fromIndex in items.indices && event.toIndex in items.indices
            when {
                !valid -> state.copy(
                    feedback = EditorMessages.Feedback("No se pudo mover el elemento.", true),
                )
                // A move onto the same index returns the state unchanged. It keeps the current
                // feedback and commits nothing.
                event.fromIndex == event.toIndex -> state
                else -> {
                    val moved = items.toMutableList()
                    // toIndex counts positions after the removal. From [A,B,C], moving 0 to 2
                    // removes A to give [B,C], then inserts it at 2 to give [B,C,A].
                    moved.add(event.toIndex, moved.removeAt(event.fromIndex))
                    state.edit { it.copy(items = moved) }
                }
            }
        }
        is EventEditorEvent.OptionsLoaded ->
            state.copy(availableSongs = event.songs, availableMedleys = event.medleys)
        // Undo and Redo move only the history. titleInput keeps whatever was typed.
        EventEditorEvent.Undo -> state.copy(history = state.history.undo(), feedback = EditorMessages.UNDONE)
        EventEditorEvent.Redo -> state.copy(history = state.history.redo(), feedback = EditorMessages.REDONE)
        // Without a baseline, Revert resets the history to the current HEAD and restores that
        // event's title.
        EventEditorEvent.Revert -> state.copy(
            history = state.history.reset(state.baseline ?: state.event),
            titleInput = (state.baseline ?: state.event).title,
            feedback = EditorMessages.REVERTED,
        )
        is EventEditorEvent.Saved ->
            state.copy(
                history = state.history.reset(event.event),
                titleInput = event.event.title,
                baseline = event.event,
            )
        is EventEditorEvent.ApplyFeedback -> state.copy(feedback = event.feedback)
    }

    /** Motivo por el que no se puede añadir el destino al repertorio, o null si se puede. */
    private fun appendBlocker(state: EventEditorState, target: TargetRef): String? = when (target) {
        is TargetRef.ToSong -> {
            // Until OptionsLoaded fills the catalogue, the lists are empty and every append is
            // reported as no longer in the library.
            val option = state.availableSongs.find { it.id == target.songId }
            when {
                option == null -> "Esa canción ya no está en la biblioteca."
                !option.isExecutable -> "«${option.title}» es un borrador: le falta tempo o secciones. Termínala antes de añadirla al repertorio."
                else -> null
            }
        }
        is TargetRef.ToMedley -> {
            val option = state.availableMedleys.find { it.id == target.medleyId }
            when {
                option == null -> "Ese popurrí ya no está en la biblioteca."
                !option.isExecutable -> "«${option.title}» todavía no tiene segmentos."
                else -> null
            }
        }
    }

    // Cada mutación opera sobre el Event en el HEAD, compromete un historial
    // nuevo y borra el aviso vigente.
    private fun EventEditorState.edit(transform: (Event) -> Event): EventEditorState =
        copy(history = history.commit(transform(history.current)), feedback = null)

    /**
     * Existence is checked against the HEAD items, so an item removed by an earlier edit or undo
     * yields feedback instead of a commit.
     */
    private fun EventEditorState.editItem(
        itemId: EventItemId,
        transform: (EventItem) -> EventItem,
    ): EventEditorState = if (event.items.none { it.id == itemId })
        copy(feedback = EditorMessages.Feedback("Ese elemento ya no está.", true))
    else edit { e ->
        e.copy(items = e.items.map { if (it.id == itemId) transform(it) else it })
    }
}
