package dev.selvadex.domain.ports

/**
 * Puerto de tiempo monotónico.
 *
 * Proporciona lecturas de tiempo en nanosegundos que **nunca retroceden**,
 * adecuadas para medir duraciones entre eventos.
 */
interface MonotonicTimeSource {
    /**
     * Devuelve el tiempo actual en nanosegundos (monotónico, nunca retrocede).
     */
    fun nanoTime(): Long
}
