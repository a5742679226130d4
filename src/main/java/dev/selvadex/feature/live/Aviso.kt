package dev.selvadex.feature.live

import dev.selvadex.application.live.LiveInterItemWait

/**
 * Aviso que se muestra en la pantalla de directo.
 */
sealed interface Aviso {

    /** Aviso de guía con su texto. */
    data class Guia(val texto: String): Aviso

    /** Aviso de ayuda con su texto. */
    data class Ayuda(val texto: String): Aviso

    /**
     * Espera entre elementos de un concierto.
     */
    data class EsperaDeConcierto(val espera: LiveInterItemWait): Aviso

    /** Espera sin datos adicionales. */
    data object Espera: Aviso
}
