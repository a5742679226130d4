package dev.selvadex.data.adapters

import dev.selvadex.domain.identity.EventId
import dev.selvadex.domain.identity.MedleyId
import dev.selvadex.domain.identity.SongId
import dev.selvadex.domain.ports.IdGenerator

import java.util.UUID

/**
 * Implementación por defecto de [IdGenerator]: `UUID.randomUUID()` del JDK.
 */
class UuidIdGenerator : IdGenerator {
    /**
     * Each call draws a fresh random version 4 UUID, so ids need no shared counter and do not
     * follow creation order.
     */
    override fun newSongId() = SongId(UUID.randomUUID().toString())
    override fun newMedleyId() = MedleyId(UUID.randomUUID().toString())
    override fun newEventId() = EventId(UUID.randomUUID().toString())

    /** UUID crudo, sin envolver en un tipo de identidad. */
    override fun newId(): String = UUID.randomUUID().toString()
}
