/*
 * Deletes an event by passing its id straight to EventRepository, with no checks of its own.
 */
package dev.selvadex.application.usecase

import dev.selvadex.application.port.EventRepository
import dev.selvadex.domain.identity.EventId

/** Borrar un evento ya creado. */
class DeleteEvent(private val events: EventRepository) {
    suspend fun execute(eventId: EventId) {
        events.delete(eventId)
    }
}
