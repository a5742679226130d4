/*
 * Groups an event with its conductor and its song and medley catalogs into one live session, whose
 * timeline and item count are read through the conductor rather than stored.
 */
package dev.selvadex.application.live

import dev.selvadex.domain.identity.MedleyId
import dev.selvadex.domain.identity.SongId
import dev.selvadex.domain.music.Event
import dev.selvadex.domain.music.Medley
import dev.selvadex.domain.music.Song
import dev.selvadex.timing.timeline.Timeline

private const val EPHEMERAL_EVENT_PREFIX = "oby-solo-"

private const val EPHEMERAL_ITEM_PREFIX = "oby-solo-item-"

/** Sesión viva: el evento + el conductor + los catálogos. */
class LiveSession(
    val event: Event,
    val conductor: LiveConductor,
    val songs: Map<SongId, Song>,
    val medleys: Map<MedleyId, Medley>,
) {
    /**
     * A getter, so each read returns the conductor's current timeline and never a copy taken at
     * construction.
     */
    val timeline: Timeline get() = conductor.timeline
    /**
     * Items are counted as the timeline's elements.
     */
    val itemCount: Int get() = timeline.elementCount
}
