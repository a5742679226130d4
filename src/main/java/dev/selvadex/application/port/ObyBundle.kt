/*
 * Groups a root entity with the songs, medleys and events that ObyFileCodecPort.encode serializes
 * to text.
 */
package dev.selvadex.application.port

import dev.selvadex.domain.music.Event
import dev.selvadex.domain.music.Medley
import dev.selvadex.domain.music.Song

/**
 * Timestamp and producer default to null.
 */
public data class ObyBundle(
    val rootKind: ObyRootKind,
    val rootId: String,
    val rootTitle: String,
    val songs: List<Song> = emptyList(),
    val medleys: List<Medley> = emptyList(),
    val events: List<Event> = emptyList(),
    val exportedAtEpochMs: Long? = null,
    val producer: String? = null,
)
