/*
 * Forwards song reads unchanged to the injected SongRepository, with no filtering or caching of
 * its own.
 */
package dev.selvadex.application.usecase

import dev.selvadex.application.port.SongRepository
import dev.selvadex.domain.identity.SongId
import dev.selvadex.domain.music.Song

/** Liest Song(s). */
class GetSong(
    private val songs: SongRepository,
) {
    /**
     * Returns null exactly when songs.byId does.
     */
    suspend fun execute(songId: SongId): Song? = songs.byId(songId)

    suspend fun all(): List<Song> = songs.all()
}
