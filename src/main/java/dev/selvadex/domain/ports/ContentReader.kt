package dev.selvadex.domain.ports

import dev.selvadex.domain.identity.EventId
import dev.selvadex.domain.identity.MedleyId
import dev.selvadex.domain.identity.SongId
import dev.selvadex.domain.music.Event
import dev.selvadex.domain.music.Medley
import dev.selvadex.domain.music.Song

/**
 * Contrato de **lectura sincrónica** para que el dominio valide invariantes con
 * datos presentes.
 *
 * Operaciones:
 * - `song(id)`, `medley(id)`, `event(id)` devuelven la entidad con ese identificador.
 * - `allSongs()`, `allMedleys()`, `allEvents()` devuelven listas completas.
 */
interface ContentReader {
    /** Devuelve la Song con el [id] indicado. */
    fun song(id: SongId): Song

    /** Devuelve el Medley con el [id] indicado. */
    fun medley(id: MedleyId): Medley

    /** Devuelve el Event con el [id] indicado. */
    fun event(id: EventId): Event

    /** Devuelve la lista completa de todos los Songs del contenido. */
    fun allSongs(): List<Song>

    /** Devuelve la lista completa de todos los Medleys del contenido. */
    fun allMedleys(): List<Medley>

    /** Devuelve la lista completa de todos los Events del contenido. */
    fun allEvents(): List<Event>
}
