/*
 * Declares the collaborators that the library feature takes from the dependency graph: repertoire
 * queries, song creation, three deletion use cases, event and medley repositories, statistics, and
 * local user, view and help preferences.
 */
package dev.selvadex.feature.library

import dev.selvadex.application.local.HelpPreferences
import dev.selvadex.application.local.LocalUserPreferences
import dev.selvadex.application.port.EventRepository
import dev.selvadex.application.port.MedleyRepository
import dev.selvadex.application.port.RepertoireQueryPort
import dev.selvadex.application.port.RepertoireViewPreferences
import dev.selvadex.application.stats.StatisticsRepository
import dev.selvadex.application.usecase.CreateSong
import dev.selvadex.application.usecase.DeleteEvent
import dev.selvadex.application.usecase.DeleteMedley
import dev.selvadex.application.usecase.DeleteSong
import dev.selvadex.domain.ports.IdGenerator

/**
 * Todo lo que la biblioteca necesita del grafo.
 */
interface LibraryDependencies {
    val query: RepertoireQueryPort
    val createSong: CreateSong
    val localUser: LocalUserPreferences
    val viewPreferences: RepertoireViewPreferences
    val statistics: StatisticsRepository
    val help: HelpPreferences
    val events: EventRepository
    /**
     * There is one deletion use case per kind of item, in parallel with the Cancion, Concierto and
     * Popurri subtypes of Borrador.
     */
    val deleteSong: DeleteSong
    val deleteEvent: DeleteEvent
    val deleteMedley: DeleteMedley
    val medleys: MedleyRepository

    /** Generador de ids para lo que se crea. */
    fun idGenerator(): IdGenerator
}
