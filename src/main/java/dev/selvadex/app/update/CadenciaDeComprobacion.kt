package dev.selvadex.app.update

/**
 * Cadencia de las comprobaciones automáticas de actualización: entre una comprobación y
 * la siguiente debe pasar al menos [INTERVALO_ENTRE_COMPROBACIONES_MS].
 */
object CadenciaDeComprobacion {
    /** Intervalo mínimo entre comprobaciones automáticas: 6 h. */
    const val INTERVALO_ENTRE_COMPROBACIONES_MS: Long = 6L * 60L * 60L * 1000L

    /**
     * ¿Toca ejecutar otra comprobación automática? [ultimaMs] es 0 (o negativo) si la
     * app no ha comprobado nunca desde que guarda este contador — primera vez ⇒ sí. Un
     * `ahoraMs` menor que `ultimaMs` (reloj del teléfono movido hacia atrás) también
     * cuenta como "sí". Un intervalo no positivo también deja comprobar siempre.
     */
    fun toca(
        ahoraMs: Long,
        ultimaMs: Long,
        intervaloMs: Long = INTERVALO_ENTRE_COMPROBACIONES_MS,
    ): Boolean {
        // Each early return means "check now". Because of the reversed-clock case, the subtraction
        // below is never negative.
        if (intervaloMs <= 0) return true
        if (ultimaMs <= 0L) return true
        if (ahoraMs < ultimaMs) return true
        // Example: last check at 1,000 ms and now at 21,601,000 ms. The gap is exactly 21,600,000
        // ms (6 h), so this returns true.
        return ahoraMs - ultimaMs >= intervaloMs
    }
}
