/*
 * Checks every item of a stored event against the current state of its song or medley. The event
 * is loaded first, then each item's target is looked up in the matching repository. The shared
 * EventItemRules.checkAddable judges each item. All issues found are collected into one
 * ValidationResult.
 */
package dev.selvadex.application.usecase

import dev.selvadex.domain.identity.EventId
import dev.selvadex.application.port.EventRepository
import dev.selvadex.application.port.MedleyRepository
import dev.selvadex.application.port.SongRepository
import dev.selvadex.domain.music.TargetRef
import dev.selvadex.domain.validation.ValidationIssue
import dev.selvadex.domain.validation.ValidationResult

/**
 * Valida el contenido actual de un evento contra su estado actual: cada ítem
 * referencia una canción/medley existente cuya reproducibilidad vigente sigue
 * cumpliendo el mismo contrato que al alta ([EventItemRules]).
 */
class ValidateEventContent(
    private val events: EventRepository,
    private val songs: SongRepository,
    private val medleys: MedleyRepository,
) {
    suspend fun execute(eventId: String): ValidationResult {
        // A missing event gives the same EmptyEvent issue as an event with no items.
        val event = events.byId(EventId(eventId))
            ?: return ValidationResult.of(
                listOf(ValidationIssue.EmptyEvent(eventId))
            )

        val issues = buildList {
            // With zero items this adds one EmptyEvent issue, and the loop below adds nothing.
            if (event.items.isEmpty()) add(ValidationIssue.EmptyEvent(event.id.value))
            event.items.forEach { item ->
                val song = (item.target as? TargetRef.ToSong)?.let { songs.byId(it.songId) }
                // Only the repository matching the target's kind is queried; the other value stays
                // null, as does a lookup that finds nothing.
                val medley = (item.target as? TargetRef.ToMedley)?.let { medleys.byId(it.medleyId) }
                // The ?.let(::add) step keeps only non-null issues, so an item that passes the
                // rules adds nothing to the list.
                EventItemRules.checkAddable(
                    eventId = event.id.value,
                    itemId = item.id.value,
                    target = item.target,
                    song = song,
                    medley = medley,
                )?.let(::add)
            }
        }
        return ValidationResult.of(issues)
    }
}
