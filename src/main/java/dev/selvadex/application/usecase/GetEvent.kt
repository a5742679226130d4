/*
 * Forwards event reads unchanged to the injected EventRepository, with no filtering or caching of
 * its own.
 */
package dev.selvadex.application.usecase

import dev.selvadex.application.port.EventRepository
import dev.selvadex.domain.identity.EventId
import dev.selvadex.domain.music.Event

/** Liest Event(s). */
class GetEvent(
    private val events: EventRepository,
) {
    /**
     * Returns null exactly when events.byId does.
     */
    suspend fun execute(eventId: EventId): Event? = events.byId(eventId)

    suspend fun all(): List<Event> = events.all()
}
