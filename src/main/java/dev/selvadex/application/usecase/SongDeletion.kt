/*
 * Works out which medleys and events reference a song before deletion, resolving ids into titles
 * through caller-supplied lookups.
 */
package dev.selvadex.application.usecase

import dev.selvadex.domain.identity.EventId
import dev.selvadex.domain.identity.MedleyId
import dev.selvadex.domain.identity.SongId
import dev.selvadex.domain.music.Medley
import dev.selvadex.domain.ports.InboundReferences

fun songDeletionImpact(
    songId: SongId,
    inbound: InboundReferences,
    medleyById: (MedleyId) -> Medley?,
    eventTitle: (EventId) -> String?,
): SongDeletionImpact {
    val medleys = mutableListOf<SongUsage>()
    val unresolved = mutableListOf<String>()
    val emptied = mutableListOf<SongUsage>()
    inbound.medleys.forEach { id ->
        val raw = id.value
        val medley = medleyById(id)
        // A medley id that cannot be loaded is kept as unresolved instead of being dropped.
        if (medley == null) {
            unresolved += raw
        } else {
            medleys += SongUsage(raw, medley.title)
            // The medley counts as emptied when every segment comes from this song; a medley with
            // zero segments also matches.
            if (medley.segments.all { it.source.songId == songId }) {
                emptied += SongUsage(raw, medley.title)
            }
        }
    }
    val events = inbound.events.map { id ->
        SongUsage(id.value, eventTitle(id) ?: "un concierto")
    }
    return SongDeletionImpact(medleys, events, emptied, unresolved)
}
