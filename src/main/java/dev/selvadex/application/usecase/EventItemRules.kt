/*
 * Decides whether an event item may reference its target song or medley, returning a single
 * validation issue or null when the item can be added.
 */
package dev.selvadex.application.usecase

import dev.selvadex.domain.music.Medley
import dev.selvadex.domain.music.Song
import dev.selvadex.domain.music.TargetRef
import dev.selvadex.domain.validation.ValidationIssue

/**
 * Pure application-layer checks on EventItem references. No timing/runtime concerns.
 */
object EventItemRules {
    /**
     * Callers resolve the target beforehand; a ToSong target never reads the medley argument, and
     * a ToMedley target never reads the song argument.
     */
    fun checkAddable(
        eventId: String,
        itemId: String,
        target: TargetRef,
        song: Song?,
        medley: Medley?,
    ): ValidationIssue? = when (target) {
        is TargetRef.ToSong -> when {
            // A missing target is reported as unresolved before executability is checked, so only
            // one issue is ever returned.
            song == null -> ValidationIssue.UnresolvedEventItem(eventId, itemId, target.songId.value)
            !song.isExecutable() -> ValidationIssue.NonExecutableEventItem(eventId, itemId, target.songId.value)
            else -> null
        }
        is TargetRef.ToMedley -> when {
            medley == null -> ValidationIssue.UnresolvedEventItem(eventId, itemId, target.medleyId.value)
            !medley.isExecutable() -> ValidationIssue.NonExecutableEventItem(eventId, itemId, target.medleyId.value)
            else -> null
        }
    }
}
