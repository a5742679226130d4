/*
 * Builds an Event from a title and a list of item requests, then saves it. Each request gets a new
 * id and its target's song or medley looked up, and EventItemRules.checkAddable checks it. Failing
 * items add to a shared issue list and passing ones to the built list. Only when no issue was
 * found does it create the Event, save it and return Success.
 */
package dev.selvadex.application.usecase

import dev.selvadex.application.port.EventRepository
import dev.selvadex.application.port.MedleyRepository
import dev.selvadex.application.port.SongRepository
import dev.selvadex.domain.identity.EventItemId
import dev.selvadex.domain.music.Event
import dev.selvadex.domain.music.EventItem
import dev.selvadex.domain.music.Medley
import dev.selvadex.domain.music.Song
import dev.selvadex.domain.music.TargetRef
import dev.selvadex.domain.ports.IdGenerator
import dev.selvadex.domain.validation.DomainOutcome
import dev.selvadex.domain.validation.ValidationIssue
import dev.selvadex.domain.validation.ValidationResult

/**
 * Crea un [Event] con sus ítems.
 *
 * Se validan TODOS los ítems y, si alguno es inválido, se rechaza el
 * evento completo (todo o nada).
 */
class CreateEvent(
    private val events: EventRepository,
    private val songs: SongRepository,
    private val medleys: MedleyRepository,
    private val idGenerator: IdGenerator,
) {
    /** Petición de un ítem, con un [displayName] opcional. */
    data class ItemRequest(val target: TargetRef, val displayName: String? = null)

    data class Input(
        val title: String,
        val items: List<ItemRequest> = emptyList(),
        val date: String? = null,
        val notes: String? = null,
    )

    suspend fun execute(input: Input): DomainOutcome<Event> {
        /**
         * A blank title throws IllegalArgumentException instead of returning Rejected.
         */
        require(input.title.isNotBlank()) { "El titulo de un Event es obligatorio" }

        val issues = mutableListOf<ValidationIssue>()
        val built = buildList {
            for (req in input.items) {
                // An id is drawn for every request, including ones later rejected.
                val itemId = idGenerator.newId()
                // Only the lookup that matches the target's type runs; the other value stays null.
                val song = (req.target as? TargetRef.ToSong)?.let { songs.byId(it.songId) }
                val medley = (req.target as? TargetRef.ToMedley)?.let { medleys.byId(it.medleyId) }
                val issue = EventItemRules.checkAddable("(nuevo)", itemId, req.target, song, medley)
                if (issue != null) {
                    issues += issue
                } else {
                    add(
                        EventItem(
                            id = EventItemId(itemId),
                            target = req.target,
                            displayName = req.displayName,
                        ),
                    )
                }
            }
        }
        /**
         * Every item is checked before deciding, so three requests with two invalid yield Rejected
         * with two issues, and nothing is saved.
         */
        if (issues.isNotEmpty()) return DomainOutcome.Rejected(ValidationResult.of(issues))

        /**
         * The event id is drawn only after validation passes, and the stored title is trimmed.
         */
        val event = Event(
            id = idGenerator.newEventId(),
            title = input.title.trim(),
            items = built,
            date = input.date,
            notes = input.notes,
        )
        /**
         * Saving happens before Success is returned, so a failing save propagates instead.
         */
        events.save(event)
        return DomainOutcome.Success(event)
    }
}
