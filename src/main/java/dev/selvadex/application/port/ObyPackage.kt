/*
 * Carries the result of ObyFileCodecPort.decode, with the same fields as ObyBundle but as a
 * separate type.
 */
package dev.selvadex.application.port

import dev.selvadex.domain.music.Event
import dev.selvadex.domain.music.Medley
import dev.selvadex.domain.music.Song

/**
 * Lists default to empty, metadata fields to null.
 */
public data class ObyPackage(
    val rootKind: ObyRootKind,
    val rootId: String,
    val rootTitle: String,
    val songs: List<Song> = emptyList(),
    val medleys: List<Medley> = emptyList(),
    val events: List<Event> = emptyList(),
    val exportedAtEpochMs: Long? = null,
    val producer: String? = null,
)
