package dev.selvadex.application.port

import dev.selvadex.domain.identity.MedleyId
import dev.selvadex.domain.identity.SongId
import dev.selvadex.domain.music.Medley

/**
 * Suspend port, so every call has to run inside a coroutine.
 */
public interface MedleyRepository {
    public suspend fun all(): List<Medley>

    /**
     * Returns null when no medley has [id].
     */
    public suspend fun byId(id: MedleyId): Medley?

    public suspend fun save(medley: Medley)

    public suspend fun delete(id: MedleyId)

    /**
     * Devuelve los ids de los popurrís que referencian la canción [songId].
     */
    public suspend fun medleysReferencing(songId: SongId): List<MedleyId>
}
