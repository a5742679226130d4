/*
 * Finds which medleys and events point at a given song or medley by querying the database's DAOs
 * off the main thread, wrapping each returned raw id in its typed identifier.
 */
package dev.selvadex.data.repository

import dev.selvadex.application.port.ReferenceIndexPort
import dev.selvadex.data.db.ObyDatabase
import dev.selvadex.domain.identity.EventId
import dev.selvadex.domain.identity.MedleyId
import dev.selvadex.domain.identity.SongId
import dev.selvadex.domain.ports.InboundReferences
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class RoomReferenceIndex(
    private val db: ObyDatabase,
) : ReferenceIndexPort {

    /**
     * Both DAO queries run inside one IO-dispatcher block, so callers can suspend here from the
     * main thread.
     */
    override suspend fun referencingSong(songId: SongId): InboundReferences =
        withContext(Dispatchers.IO) {
            InboundReferences(
                medleys = db.medleyDao().medleysReferencing(songId.value).map(::MedleyId),
                events = db.eventDao().eventsReferencing(songId.value).map(::EventId),
            )
        }

    /**
     * The medley list is always empty here; events come from the same DAO query used for songs,
     * given the medley's raw value.
     */
    override suspend fun referencingMedley(medleyId: MedleyId): InboundReferences =
        withContext(Dispatchers.IO) {
            InboundReferences(
                medleys = emptyList(),
                events = db.eventDao().eventsReferencing(medleyId.value).map(::EventId),
            )
        }
}
