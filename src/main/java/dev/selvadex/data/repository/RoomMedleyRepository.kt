/*
 * Stores and loads Medley domain objects through the database's medley DAO, moving every public
 * call onto Dispatchers.IO. Writes turn a Medley into one medley row plus segment rows with
 * toBundle. Reads go through loadFull, which fetches the row, then its segments, and rebuilds the
 * Medley with medleyFromRows.
 */
package dev.selvadex.data.repository

import dev.selvadex.application.port.MedleyRepository
import dev.selvadex.data.db.ObyDatabase
import dev.selvadex.data.mapper.medleyFromRows
import dev.selvadex.data.mapper.toBundle
import dev.selvadex.domain.identity.MedleyId
import dev.selvadex.domain.identity.SongId
import dev.selvadex.domain.music.Medley
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class RoomMedleyRepository(private val db: ObyDatabase) : MedleyRepository {

    /**
     * Fetched from db on every access rather than held in a field.
     */
    private val dao get() = db.medleyDao()

    override suspend fun all(): List<Medley> = withContext(Dispatchers.IO) {
        // One list query, then two reads per medley; any medley whose loadFull returns null is
        // dropped by mapNotNull.
        dao.allMedleys().mapNotNull { row -> loadFull(row.id) }
    }

    override suspend fun byId(id: MedleyId): Medley? = withContext(Dispatchers.IO) {
        loadFull(id.value)
    }

    override suspend fun save(medley: Medley): Unit = withContext(Dispatchers.IO) {
        val bundle = medley.toBundle()
        try {
            dao.replaceMedley(bundle.medley, bundle.segments)
        } catch (e: Exception) {
            // Only the DAO call is wrapped; a failure inside toBundle propagates unchanged.
            throw PersistenceException("No se pudo guardar el Medley '${medley.id}'", e)
        }
    }

    override suspend fun delete(id: MedleyId): Unit = withContext(Dispatchers.IO) {
        dao.deleteMedleyCascade(id.value)
    }

    override suspend fun medleysReferencing(songId: SongId): List<MedleyId> =
        withContext(Dispatchers.IO) {
            dao.medleysReferencing(songId.value).map { MedleyId(it) }
        }

    /*
     * Loads the medley row and its segments and rebuilds the Medley.
     * Returns null when the medley does not exist; any failure while
     * reading the segments or rebuilding is wrapped in a PersistenceException.
     */
    private suspend fun loadFull(medleyId: String): Medley? {
        // A failure in this lookup is not wrapped; only a missing row yields null.
        val row = dao.medley(medleyId) ?: return null
        return try {
            val segments = dao.segmentsOf(medleyId)
            medleyFromRows(row, segments)
        } catch (e: Exception) {
            throw PersistenceException("El Medley '$medleyId' esta en disco pero no se puede reconstruir: ${e.message}", e)
        }
    }
}
