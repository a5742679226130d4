package dev.selvadex.application.usecase

import dev.selvadex.application.port.EventRepository
import dev.selvadex.domain.music.Event

/**
 * Caso de uso mínimo de escritura: delega la persistencia al puerto y devuelve
 * el evento guardado.
 */

class SaveEvent(private val events: EventRepository) {
    suspend fun execute(event: Event): Event {
        // Returns the argument itself, not a value reloaded from the repository.
        events.save(event)
        return event
    }
}
