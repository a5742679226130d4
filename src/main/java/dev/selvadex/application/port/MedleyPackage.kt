package dev.selvadex.application.port

import dev.selvadex.domain.music.Medley
import dev.selvadex.domain.music.Song

/**
 * Popurrí junto con las canciones que lo acompañan en el paquete.
 */
public data class MedleyPackage(
    val medley: Medley,
    val songs: List<Song> = emptyList(),
)
