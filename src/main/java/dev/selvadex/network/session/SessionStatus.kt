package dev.selvadex.network.session

import dev.selvadex.application.session.SessionLifecycle
import dev.selvadex.application.session.SessionParticipant
import dev.selvadex.network.discovery.DiscoveredSession
import dev.selvadex.network.protocol.ConnectionState
import dev.selvadex.network.protocol.WireSessionRole
import dev.selvadex.network.security.AdmissionLedger

/**
 * La foto de la sesión que cada rol pinta en su pantalla.
 */
data class SessionStatus(
    val role: WireSessionRole,
    val lifecycle: SessionLifecycle = SessionLifecycle.CREATED,
    val connection: ConnectionState = ConnectionState.IDLE,
    val sessionId: String = "",
    val eventTitle: String = "",
    val directorName: String = "",
    val repertoireHash: String = "",
    /** Los participantes ya admitidos, con su estado Ready. */
    val participants: List<SessionParticipant> = emptyList(),
    val joinedDirector: String = "",
    val peer: String = "",
    val note: String = "",
    val discovered: List<DiscoveredSession> = emptyList(),

    /**
     * La fase del descubrimiento, aparte del [lifecycle].
     */
    val discovery: DiscoveryPhase = DiscoveryPhase.SEARCHING,

    /**
     * Cuentas y mediciones del descubrimiento y de la entrada.
     */
    val counters: SessionCounters = SessionCounters(),

    /**
     * Ms del handshake del Join que admitió, `null` si no se midió.
     */
    val joinMillis: Long? = null,

    /**
     * Ms de verificación del repertorio, `null` sin repertorio.
     */
    val verifyMillis: Long? = null,

    /**
     * Tamaño del repertorio ya verificado, en bytes.
     */
    val repertoireBytes: Int = 0,

    /**
     * La contraseña corta de la sesión; el cliente la escribe para entrar.
     */
    val sessionPassword: String = "",

    /** Instante (epoch ms) en que la sesión se cierra; la cuenta atrás parte de aquí. */
    val sessionExpiresAtMillis: Long = 0L,

    /** Segundos que faltan; `0` si todavía no. */
    val sessionSecondsLeft: Int = 0,

    /**
     * Las solicitudes de Join que aún esperan admisión.
     */
    val pending: List<AdmissionLedger.PendingJoin> = emptyList(),

    val secureChannel: Boolean = false,

    /** `true` mientras la sesión del director está arrancada (entre `start` y `stop`). */
    val started: Boolean = false,
) {
    /** Cuántos participantes han confirmado. */
    val readyCount: Int get() = participants.count { it.isReady }

    /** Si la sesión ya está lista o más allá (en marcha, en pausa o degradada). */
    val isReady: Boolean
        get() = lifecycle == SessionLifecycle.READY || lifecycle == SessionLifecycle.RUNNING ||
            lifecycle == SessionLifecycle.PAUSED || lifecycle == SessionLifecycle.DEGRADED

    /** Etiqueta legible del [lifecycle]. */
    val lifecycleLabel: String
        get() = when (lifecycle) {
            // The when has no else branch, so adding a SessionLifecycle value fails to compile
            // here until it gets a label. CREATED is the default lifecycle, so a fresh status
            // reads "Sin sesión".
            SessionLifecycle.CREATED -> "Sin sesión"
            SessionLifecycle.DISCOVERABLE -> "Anunciando la sesión"
            // JOINING, like CREATED, DISCOVERABLE and ENDED, is outside isReady, so the label can
            // show progress while readiness stays false.
            SessionLifecycle.JOINING -> "Entrando"
            SessionLifecycle.READY -> "Listos"
            SessionLifecycle.RUNNING -> "Tocando juntos"
            // PAUSED and DEGRADED still count as ready in isReady. Only the label tells them apart
            // from RUNNING.
            SessionLifecycle.PAUSED -> "Pausa del director"
            SessionLifecycle.DEGRADED -> "Conexión degradada"
            // ENDED is not ready, even when every participant had confirmed and readyCount is
            // still nonzero.
            SessionLifecycle.ENDED -> "Sesión terminada"
        }
}
