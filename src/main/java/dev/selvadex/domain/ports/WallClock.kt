package dev.selvadex.domain.ports

/**
 * Puerto de reloj de pared con resolución de milisegundos.
 *
 * A diferencia de [MonotonicTimeSource], este reloj cuenta desde el epoch
 * (1970-01-01T00:00:00Z) y puede saltar si cambia la hora del sistema.
 */
interface WallClock {
    /**
     * Devuelve el tiempo actual en milisegundos desde el epoch (1970-01-01T00:00:00Z).
     */
    fun currentTimeMillis(): Long
}
