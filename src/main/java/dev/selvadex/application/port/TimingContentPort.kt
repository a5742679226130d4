package dev.selvadex.application.port

import dev.selvadex.domain.identity.MedleyId
import dev.selvadex.domain.identity.SongId
import dev.selvadex.domain.music.Medley
import dev.selvadex.domain.music.Song

/**
 * Lectura de contenido para echar cuentas: la partitura de una canción o un popurrí.
 */
interface TimingContentPort {

    /** Partitura completa de una canción; null si no existe. */
    suspend fun loadSong(id: SongId): Song?

    /** Popurrí por su id; null si no existe. */
    suspend fun loadMedley(id: MedleyId): Medley?

    /** Canciones de un popurrí. */
    suspend fun loadSongsOf(medley: Medley): List<Song>
}
