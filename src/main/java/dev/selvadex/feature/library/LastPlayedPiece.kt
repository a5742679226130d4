package dev.selvadex.feature.library

import dev.selvadex.application.port.OpeningChord
import dev.selvadex.domain.identity.SongId

/**
 * La última canción tocada: su id, su título y sus acordes.
 */
data class LastPlayedPiece(
    val songId: SongId,
    val title: String,
    val chords: List<OpeningChord>,
)
