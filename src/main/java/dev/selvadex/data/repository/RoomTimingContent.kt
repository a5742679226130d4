/*
 * Gives the timing port songs and medleys by passing each lookup to Room repositories that share
 * one database. A missing id comes back as null rather than an error.
 */
package dev.selvadex.data.repository

import dev.selvadex.application.port.TimingContentPort
import dev.selvadex.data.db.ObyDatabase
import dev.selvadex.domain.identity.MedleyId
import dev.selvadex.domain.identity.SongId
import dev.selvadex.domain.music.Medley
import dev.selvadex.domain.music.Song

/**
 * Contenu musical pour l'exécution (cf. [TimingContentPort]), adossé aux dépôts Room.
 */
class RoomTimingContent(private val db: ObyDatabase) : TimingContentPort {

    /**
     * Both repositories are built once per instance and reused for every lookup.
     */
    private val songs = RoomSongRepository(db)
    private val medleys = RoomMedleyRepository(db)

    override suspend fun loadSong(id: SongId): Song? = songs.byId(id)

    override suspend fun loadMedley(id: MedleyId): Medley? = medleys.byId(id)

    /**
     * Song ids are taken from the segments in order of first appearance, and duplicates are loaded
     * only once. Ids with no stored song are dropped, so segments pointing at A, B, A give [A, B],
     * or just [A] if B is missing.
     */
    override suspend fun loadSongsOf(medley: Medley): List<Song> = medley.segments
        .map { it.source.songId }
        .distinct()
        .mapNotNull { id -> songs.byId(id) }
}
