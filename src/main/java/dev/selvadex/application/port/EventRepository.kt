package dev.selvadex.application.port

import dev.selvadex.domain.identity.EventId
import dev.selvadex.domain.identity.MedleyId
import dev.selvadex.domain.identity.SongId
import dev.selvadex.domain.music.Event

/**
 * Persistence port for events. Every call suspends, so it must run from a coroutine or another
 * suspend function.
 */
interface EventRepository {
    suspend fun save(event: Event)

    suspend fun delete(id: EventId)

    suspend fun byId(id: EventId): Event?

    suspend fun all(): List<Event>

    /** Ids of the events whose rundown references the given song. */
    suspend fun eventsReferencingSong(songId: SongId): List<EventId>

    /** Ids of the events whose rundown references the given medley. */
    suspend fun eventsReferencingMedley(medleyId: MedleyId): List<EventId>

    /** Title of the event with the given id. */
    suspend fun titleOf(id: EventId): String?
}
