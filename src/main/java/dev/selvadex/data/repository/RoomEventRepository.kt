package dev.selvadex.data.repository

import dev.selvadex.application.port.EventRepository
import dev.selvadex.data.db.ObyDatabase
import dev.selvadex.data.mapper.eventFromRows
import dev.selvadex.data.mapper.toBundle
import dev.selvadex.domain.identity.EventId
import dev.selvadex.domain.identity.MedleyId
import dev.selvadex.domain.identity.SongId
import dev.selvadex.domain.music.Event
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * [EventRepository] sobre Room. Aqui, `save` delega en
 * `replaceEvent` del DAO (el evento y sus items, replace-by-id).
 *
 * Todas las operaciones son `suspend` y corren en
 * [Dispatchers.IO] (van a disco).
 */
class RoomEventRepository(private val db: ObyDatabase) : EventRepository {

    private val dao get() = db.eventDao()

    override suspend fun all(): List<Event> = withContext(Dispatchers.IO) {
        // mapNotNull only drops events whose row is gone by the time loadFull reads it. A row that
        // exists but fails to rebuild throws, so one bad event aborts the whole list.
        dao.allEvents().mapNotNull { loadFull(it.id) }
    }

    override suspend fun byId(id: EventId): Event? = withContext(Dispatchers.IO) {
        loadFull(id.value)
    }

    override suspend fun save(event: Event) = withContext(Dispatchers.IO) {
        val bundle = event.toBundle()
        try {
            dao.replaceEvent(bundle.event, bundle.items)
        } catch (e: Exception) {
            throw PersistenceException("No se pudo guardar el Event '${event.id}'", e)
        }
    }

    override suspend fun delete(id: EventId) = withContext(Dispatchers.IO) {
        dao.deleteEventCascade(id.value)
    }

    override suspend fun eventsReferencingSong(songId: SongId): List<EventId> =
        withContext(Dispatchers.IO) {
            dao.eventsReferencing(songId.value).map { EventId(it) }
        }

    override suspend fun eventsReferencingMedley(medleyId: MedleyId): List<EventId> =
        withContext(Dispatchers.IO) {
            // Medley ids go through the same eventsReferencing query as song ids, since the DAO
            // takes the raw string value either way.
            dao.eventsReferencing(medleyId.value).map { EventId(it) }
        }

    override suspend fun titleOf(id: EventId): String? = withContext(Dispatchers.IO) {
        dao.titleOf(id.value)
    }

    /**
     * Lee la fila del `Event` + sus `EventItem` y reconstruye el
     * agregado. Un Event persistido que no reconstruye es una
     * violacion de invariante -> [PersistenceException].
     */
    private suspend fun loadFull(eventId: String): Event? {
        // A missing row means null rather than an error. Only failures after the row is found are
        // wrapped in PersistenceException.
        val row = dao.event(eventId) ?: return null
        try {
            val items = dao.itemsOf(eventId)
            return eventFromRows(row, items)
        } catch (e: Exception) {
            throw PersistenceException(
                "El Event '$eventId' esta en disco pero no se puede reconstruir: ${e.message}", e,
            )
        }
    }
}
