package dev.selvadex.domain.ports

/**
 * Implementación determinista de [MonotonicTimeSource].
 *
 * Mantiene un reloj propio, `nowNanos`, que **sólo avanza mediante `advance()`** o se
 * fija manualmente mediante `setTo()`, sin depender de `System.nanoTime()`.
 *
 * **Invariante de monotonicidad local:** el reloj nunca puede retroceder. Tanto
 * `advance()` como `setTo()` validan que no se intente retroceder.
 */
class VirtualTimeSource(private var nowNanos: Long = 0L) : MonotonicTimeSource {
    /**
     * Devuelve el tiempo virtual actual en nanosegundos.
     */
    override fun nanoTime(): Long = nowNanos

    /**
     * Avanza el reloj virtual por [nanos] nanosegundos.
     *
     * Por ejemplo, `advance(1_000_000_000)` simula que transcurrió un segundo entero.
     *
     * @throws IllegalArgumentException si [nanos] es negativo.
     */
    fun advance(nanos: Long) {
        // Zero is allowed and leaves the clock unchanged; only negative steps are rejected.
        require(nanos >= 0) { "El reloj virtual no puede retroceder" }
        nowNanos += nanos
    }

    /**
     * Fija el reloj virtual a un momento absoluto [nanos].
     *
     * @throws IllegalArgumentException si [nanos] es anterior al momento actual.
     */
    fun setTo(nanos: Long) {
        // Setting the current value again is allowed: at 500, setTo(500) passes and setTo(499)
        // throws.
        require(nanos >= nowNanos) { "El reloj virtual no puede retroceder" }
        nowNanos = nanos
    }
}
