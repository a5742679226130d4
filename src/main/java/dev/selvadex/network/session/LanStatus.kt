package dev.selvadex.network.session

import dev.selvadex.network.discovery.DiscoveredSession
import dev.selvadex.network.protocol.ConnectionState
import dev.selvadex.network.protocol.LanRole
import dev.selvadex.network.protocol.SessionCounters

/** Estado observable de la sesión LAN. */
data class LanStatus(
    val role: LanRole,
    val connection: ConnectionState = ConnectionState.IDLE,
    val peer: String = "",
    val sessionLabel: String = "",
    val participants: Int = 0,
    val epoch: Long = 0,
    val counters: SessionCounters = SessionCounters(),
    val note: String = "",
    /** Sesiones descubiertas. */
    val discovered: List<DiscoveredSession> = emptyList(),
    /** Latencia de descubrimiento, null si no se ha medido. */
    val discoveryMillis: Long? = null,
    /** Latencia del último conectar, null si no se ha medido. */
    val connectMillis: Long? = null,
    /** Resultado de la verificación de permisos. Vacío mientras no se ha verificado. */
    val permissionReport: String = "",
) {
    /**
     * Exhaustive when with no else branch, so adding a ConnectionState value stops compiling here
     * until it gets a label. It is derived on every read and always matches connection.
     */
    val connectionLabel: String
        get() = when (connection) {
            // IDLE is also the default connection, so a fresh status reads "Sin sesion".
            ConnectionState.IDLE -> "Sin sesion"
            ConnectionState.DISCOVERING -> "Buscando"
            ConnectionState.CONNECTED -> "Conectado"
            ConnectionState.DEGRADED -> "Degradado"
            ConnectionState.RECONNECTING -> "Reconectando"
            ConnectionState.DISCONNECTED -> "Desconectado"
        }
}
