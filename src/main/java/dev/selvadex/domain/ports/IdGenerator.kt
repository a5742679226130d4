package dev.selvadex.domain.ports

import dev.selvadex.domain.identity.EventId
import dev.selvadex.domain.identity.MedleyId
import dev.selvadex.domain.identity.SongId

/**
 * Contrato de produccion de identificadores nuevos para que el dominio no los
 * genere por si mismo.
 */
interface IdGenerator {
    /** Produce un nuevo [SongId] unico. */
    fun newSongId(): SongId

    /** Produce un nuevo [MedleyId] unico. */
    fun newMedleyId(): MedleyId

    /** Produce un nuevo [EventId] unico. */
    fun newEventId(): EventId

    /** Devuelve un identificador nuevo sin tipo concreto. */
    fun newId(): String
}
