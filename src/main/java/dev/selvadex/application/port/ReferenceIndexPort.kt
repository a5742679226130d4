package dev.selvadex.application.port

import dev.selvadex.domain.identity.MedleyId
import dev.selvadex.domain.identity.SongId
import dev.selvadex.domain.ports.InboundReferences

/**
 * Visibilidad de referencias (port de aplicación): responde "qué me REFERENCIA" (entrantes) sobre el
 * repertorio persistido.
 */
interface ReferenceIndexPort {
    /** Qué referencia al medley [medleyId]. */
    suspend fun referencingMedley(medleyId: MedleyId): InboundReferences

    /** Qué referencia a la tonada [songId]. */
    suspend fun referencingSong(songId: SongId): InboundReferences
}
