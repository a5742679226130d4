package dev.selvadex.application.live

import dev.selvadex.domain.music.ClickAccent

/**
 * Un click programado: cuándo debe sonar y con qué acento.
 */
data class ScheduledClick(
    /** Instante programado del click, en nanosegundos. */
    val atNanos: Long,
    val accent: ClickAccent,
    /** Compás dentro de la canción. */
    val measureIndex: Int,
    /** Pulso MTU dentro de ese Compás. */
    val mtuInMeasure: Int,
    /** Unidad dentro del Compás. */
    val unidadEnElCompas: Int = 0,
)
