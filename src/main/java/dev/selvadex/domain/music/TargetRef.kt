package dev.selvadex.domain.music

import dev.selvadex.domain.identity.MedleyId
import dev.selvadex.domain.identity.SongId

/**
 * Destino de una referencia: una [Song] o un medley, por su id.
 */
sealed interface TargetRef {
    /**
     * Equality compares the wrapped id, so two refs to one song are equal.
     */
    data class ToSong(val songId: SongId) : TargetRef
    data class ToMedley(val medleyId: MedleyId) : TargetRef
}
