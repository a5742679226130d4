/*
 * Models an event as a titled list of items targeting songs or medleys. The constructor rejects a
 * blank title or repeated item ids. validate checks each target through caller-supplied lookups
 * and gathers every problem into one result.
 */
package dev.selvadex.domain.music

import dev.selvadex.domain.identity.EventId
import dev.selvadex.domain.identity.MedleyId
import dev.selvadex.domain.identity.SongId
import dev.selvadex.domain.validation.ValidationIssue
import dev.selvadex.domain.validation.ValidationResult

/**
 * Un Event agrupa items que apuntan a Songs o Medleys. Es ejecutable
 * cuando tiene al menos un item.
 */
data class Event(
    val id: EventId,
    val title: String,
    val items: List<EventItem> = emptyList(),
    val date: String? = null,
    val notes: String? = null,
) {
    init {
        require(title.isNotBlank()) { "El titulo de un Event no puede estar vacio" }
        // Duplicate ids collapse in the set, e.g. ids a, b, a give 2 against 3 items, so
        // construction throws.
        require(items.map { it.id }.toSet().size == items.size) {
            "Un Event no puede tener dos items con el mismo id"
        }
    }

    val isExecutable: Boolean get() = items.isNotEmpty()

    /**
     * Lookups return null for unknown ids. A null becomes an unresolved issue; otherwise the
     * target's own executability is checked.
     */
    fun validate(
        songs: (SongId) -> Song?,
        medleys: (MedleyId) -> Medley?,
    ): ValidationResult {
        val issues = mutableListOf<ValidationIssue>()
        // An empty event still returns a result holding just this issue, since the loop below adds
        // nothing.
        if (items.isEmpty()) issues += ValidationIssue.EmptyEvent(id.value)
        for (item in items) {
            when (val t = item.target) {
                is TargetRef.ToSong -> {
                    val song = songs(t.songId)
                    // Each item gets at most one issue: an unresolved target is never also
                    // reported as non-executable.
                    when {
                        song == null -> issues +=
                            ValidationIssue.UnresolvedEventItem(id.value, item.id.value, t.songId.value)
                        !song.isExecutable() -> issues +=
                            ValidationIssue.NonExecutableEventItem(id.value, item.id.value, t.songId.value)
                    }
                }
                is TargetRef.ToMedley -> {
                    val medley = medleys(t.medleyId)
                    when {
                        medley == null -> issues +=
                            ValidationIssue.UnresolvedEventItem(id.value, item.id.value, t.medleyId.value)
                        !medley.isExecutable() -> issues +=
                            ValidationIssue.NonExecutableEventItem(id.value, item.id.value, t.medleyId.value)
                    }
                }
            }
        }
        return ValidationResult.of(issues)
    }
}
