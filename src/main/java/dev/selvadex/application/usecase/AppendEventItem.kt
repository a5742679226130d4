/*
 * Adds a song or medley to an event's item list and persists it. It loads the event, draws a new
 * item id, looks up whichever target the reference names, asks EventItemRules whether that target
 * may be added, and saves a copy with the item appended.
 */
package dev.selvadex.application.usecase

import dev.selvadex.application.port.EventRepository
import dev.selvadex.application.port.MedleyRepository
import dev.selvadex.application.port.SongRepository
import dev.selvadex.domain.identity.EventId
import dev.selvadex.domain.identity.EventItemId
import dev.selvadex.domain.music.Event
import dev.selvadex.domain.music.EventItem
import dev.selvadex.domain.music.TargetRef
import dev.selvadex.domain.ports.IdGenerator
import dev.selvadex.domain.validation.DomainOutcome
import dev.selvadex.domain.validation.ValidationIssue
import dev.selvadex.domain.validation.ValidationResult

/**
 * Agrega un objetivo (canción o medley) al evento.
 */
class AppendEventItem(
    private val events: EventRepository,
    private val songs: SongRepository,
    private val medleys: MedleyRepository,
    private val idGenerator: IdGenerator,
) {
    suspend fun execute(eventId: EventId, target: TargetRef, displayName: String? = null): DomainOutcome<Event> {
        // A missing event is rejected with an EmptyEvent issue before any id is drawn.
        val event = events.byId(eventId)
            ?: return DomainOutcome.Rejected(ValidationResult.of(listOf(ValidationIssue.EmptyEvent(eventId.value))))
        val itemId = idGenerator.newId()
        // Only the lookup matching the target's kind runs, so the other of these two values stays
        // null.
        val song = (target as? TargetRef.ToSong)?.let { songs.byId(it.songId) }
        val medley = (target as? TargetRef.ToMedley)?.let { medleys.byId(it.medleyId) }

        // A non-null issue stops the append, and nothing is saved.
        EventItemRules.checkAddable(eventId.value, itemId, target, song, medley)?.let { issue ->
            return DomainOutcome.Rejected(ValidationResult.of(listOf(issue)))
        }

        // The item goes last, and earlier items keep their order.
        val updated = event.copy(items = event.items + EventItem(EventItemId(itemId), target, displayName))
        events.save(updated)
        return DomainOutcome.Success(updated)
    }
}
