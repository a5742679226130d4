package dev.selvadex.domain.ports

import dev.selvadex.domain.identity.MedleyId
import dev.selvadex.domain.identity.SongId

/**
 * Puerto de índice de referencias inverso.
 *
 * Responde dos preguntas para garantizar la integridad referencial:
 *
 * 1. `referencingMedley(MedleyId)` → ¿quién referencia este Medley?
 * 2. `referencingSong(SongId)` → ¿quién referencia esta Song?
 */
interface ReferenceIndex {
    /**
     * Devuelve las referencias que apuntan al Medley identificado por [medleyId].
     */
    fun referencingMedley(medleyId: MedleyId): InboundReferences

    /**
     * Devuelve las referencias que apuntan a la Song identificada por [songId].
     */
    fun referencingSong(songId: SongId): InboundReferences
}
