package dev.selvadex.application.port

import dev.selvadex.application.repertoire.EventOrder
import dev.selvadex.application.repertoire.MedleyOrder
import dev.selvadex.application.repertoire.SongOrder

/**
 * Preferencias durables de dispositivo (port de aplicación) para las pestañas de repertorio: el orden
 * elegido de cada lista.
 */
interface RepertoireViewPreferences {
    /**
     * Each tab has its own order, read and written as a separate getter and setter pair.
     */
    fun songsOrder(): SongOrder

    fun setSongsOrder(order: SongOrder)

    fun medleysOrder(): MedleyOrder

    fun setMedleysOrder(order: MedleyOrder)

    fun eventsOrder(): EventOrder

    fun setEventsOrder(order: EventOrder)
}
