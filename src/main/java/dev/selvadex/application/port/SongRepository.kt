/*
 * Storage contract for library songs keyed by SongId. byId returns null when no song has that id.
 */
package dev.selvadex.application.port

import dev.selvadex.domain.identity.SongId
import dev.selvadex.domain.music.Song

interface SongRepository {
    /** Guarda o reemplaza una tonada de librería. */
    suspend fun save(song: Song)

    suspend fun byId(id: SongId): Song?

    suspend fun exists(id: SongId): Boolean

    suspend fun all(): List<Song>

    suspend fun delete(id: SongId)
}
