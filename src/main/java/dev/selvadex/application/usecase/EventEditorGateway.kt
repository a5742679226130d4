/*
 * Loads an event into editor state together with the song and medley catalogue, passes editor
 * events to EventEditorReducer with the injected id generator, and persists the resulting event.
 * load returns null for an unknown id. save refuses a state without a savable title and reports
 * storage exceptions as Failed instead of throwing them.
 */
package dev.selvadex.application.usecase

import dev.selvadex.application.port.EventRepository
import dev.selvadex.application.port.RepertoireQueryPort
import dev.selvadex.application.presentation.EventEditorEvent
import dev.selvadex.application.presentation.EventEditorReducer
import dev.selvadex.application.presentation.EventEditorState
import dev.selvadex.application.presentation.MedleyOption
import dev.selvadex.application.presentation.SongOption
import dev.selvadex.domain.identity.EventId
import dev.selvadex.domain.music.Event
import dev.selvadex.domain.ports.IdGenerator

/** Carga del editor de concierto y las operaciones de lista. */
class EventEditorGateway(
    private val events: EventRepository,
    private val query: RepertoireQueryPort,
    private val idGenerator: IdGenerator,
) {
    /** Carga el concierto y el catálogo de opciones; null si el evento no existe. */
    suspend fun load(eventId: EventId): EventEditorState? {
        // An unknown id returns here, before either catalogue query runs.
        val event = events.byId(eventId) ?: return null
        val (songs, medleys) = options()
        return EventEditorState.of(event).copy(availableSongs = songs, availableMedleys = medleys)
    }

    /** Catálogo para el selector de items. */
    suspend fun options(): Pair<List<SongOption>, List<MedleyOption>> {
        // Each song option gets three lists built from the same sections in the same order, so
        // index i in the ids, names and open flags describes the same section.
        val songs = query.songStructures().map { structure ->
            SongOption(
                id = structure.id,
                title = structure.title,
                sectionIds = structure.sections.map { it.id },
                sectionNames = structure.sections.map { it.name },
                sectionIsOpen = structure.sections.map { it.isOpen },
                isExecutable = structure.isExecutable,
            )
        }
        val medleys = query.executableMedleySummaries().map { summary ->
            MedleyOption(
                id = summary.id,
                title = summary.title,
                segmentCount = summary.segmentCount,
                isExecutable = summary.isExecutable,
            )
        }
        return songs to medleys
    }

    fun reduce(state: EventEditorState, event: EventEditorEvent): EventEditorState =
        EventEditorReducer.reduce(state, event, idGenerator)

    /** Persiste el concierto. */
    suspend fun save(state: EventEditorState): EditorSaveOutcome<Event> {
        // The title check comes first, so a refused save never calls toEvent or the repository.
        if (!state.hasSavableTitle) {
            return EditorSaveOutcome.Refused("El concierto necesita un nombre para poder guardarse.")
        }
        val event = state.toEvent()
        return try {
            events.save(event)
            EditorSaveOutcome.Saved(event)
        } catch (e: Exception) {
            // Any Exception thrown by the repository becomes Failed; the fixed text stands in when
            // the exception has a null message.
            EditorSaveOutcome.Failed(e.message ?: "Error de almacenamiento")
        }
    }
}
