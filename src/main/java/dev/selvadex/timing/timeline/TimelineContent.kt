package dev.selvadex.timing.timeline

import dev.selvadex.domain.identity.MedleyId
import dev.selvadex.domain.identity.SongId
import dev.selvadex.domain.music.Medley
import dev.selvadex.domain.music.Song

/**
 * Resolución mínima de contenido que el constructor de la timeline necesita: medleys, canciones
 * y las canciones de cada medley.
 */
interface TimelineContent {
    /**
     * Returns null when no medley has this id, so every lookup must handle absence.
     */
    fun medley(id: MedleyId): Medley?
    fun song(id: SongId): Song?
    fun songsOf(medley: Medley): List<Song>
}
