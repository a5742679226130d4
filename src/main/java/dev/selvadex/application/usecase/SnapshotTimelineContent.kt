/*
 * Serves songs and medleys from two in-memory maps fixed at construction, answering id lookups and
 * resolving a medley's songs through the same song map.
 */
package dev.selvadex.application.usecase

import dev.selvadex.domain.identity.MedleyId
import dev.selvadex.domain.identity.SongId
import dev.selvadex.domain.music.Medley
import dev.selvadex.domain.music.Song
import dev.selvadex.timing.timeline.TimelineContent

/**
 * `TimelineContent` respaldado por un snapshot inmutable de canciones y medleys,
 * todo en memoria.
 */
class SnapshotTimelineContent(
    private val songs: Map<SongId, Song>,
    private val medleys: Map<MedleyId, Medley>,
) : TimelineContent {

    override fun song(id: SongId): Song? = songs[id]
    override fun medley(id: MedleyId): Medley? = medleys[id]

    /**
     * Keeps segment order, skips songs absent from the snapshot and keeps each song id once;
     * segments A, B, A with B absent yield [A].
     */
    override fun songsOf(medley: Medley): List<Song> =
        medley.segments
            .mapNotNull { songs[it.source.songId] }
            .distinctBy { it.id }

    /** Cantidades del snapshot cargado. */
    val songCount: Int get() = songs.size
    val medleyCount: Int get() = medleys.size

    companion object {
        /**
         * Shared snapshot with no content, so every lookup returns null.
         */
        val EMPTY = SnapshotTimelineContent(emptyMap(), emptyMap())
    }
}
