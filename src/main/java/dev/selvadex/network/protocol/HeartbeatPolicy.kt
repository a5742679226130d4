package dev.selvadex.network.protocol

/**
 * Reglas de latido, degradacion y reconexion.
 *
 * @property intervalMillis Cada cuanto se manda el latido.
 * @property degradedAfterMillis Tras este silencio el canal se declara
 *   `DEGRADED`. No puede ser menor al intervalo.
 * @property disconnectedAfterMillis Tras este silencio se declara
 *   `DISCONNECTED`. Debe ser mayor que [degradedAfterMillis].
 * @property reconnectIntervalMillis Pausa entre intentos de
 *   reconexion.
 */
data class HeartbeatPolicy(
    val intervalMillis: Long = 2_000,
    val degradedAfterMillis: Long = 6_000,
    val disconnectedAfterMillis: Long = 12_000,
    val reconnectIntervalMillis: Long = 2_000,
) {
    init {
        // Zero would make shouldSend true for every silence, including none.
        require(intervalMillis > 0) {
            "El intervalo de latido debe ser positivo"
        }
        require(degradedAfterMillis >= intervalMillis) {
            "Declarar degradado antes de haber podido mandar un latido no tiene sentido: " +
                "$degradedAfterMillis < $intervalMillis"
        }
        // Strictly greater keeps a DEGRADED band; with equal thresholds stateFor would jump from
        // CONNECTED straight to DISCONNECTED.
        require(disconnectedAfterMillis > degradedAfterMillis) {
            "Declarar perdida la conexion antes que degradada no tiene sentido: " +
                "$disconnectedAfterMillis <= $degradedAfterMillis"
        }
    }

    /**
     * Decide el estado de conexion a partir del silencio acumulado.
     */
    fun stateFor(silenceMillis: Long, channelOpen: Boolean): ConnectionState = when {
        // Un canal cerrado es caida confirmada.
        !channelOpen -> ConnectionState.DISCONNECTED
        // Checked before the degraded threshold, which is always lower; swapped, every long
        // silence would read DEGRADED. With defaults: 5999 ms is CONNECTED, 6000 DEGRADED, 12000
        // DISCONNECTED.
        silenceMillis >= disconnectedAfterMillis -> ConnectionState.DISCONNECTED
        silenceMillis >= degradedAfterMillis -> ConnectionState.DEGRADED
        else -> ConnectionState.CONNECTED
    }

    /** ¿Toca mandar un latido, dado el silencio actual? */
    fun shouldSend(silenceMillis: Long): Boolean = silenceMillis >= intervalMillis
}
