package dev.selvadex.network.session

import dev.selvadex.application.session.SessionLifecycle
import dev.selvadex.network.protocol.LanMessageType

/** Efecto producido por el ciclo de vida de la sesión. */
sealed interface SessionLifecycleEffect {
    /** Mensaje LAN a enviar (toDeviceId puede ser null). */
    data class Send(val toDeviceId: String?, val text: String, val type: LanMessageType) : SessionLifecycleEffect

    /** Entrada de registro. */
    data class Record(val text: String) : SessionLifecycleEffect

    /** Cambio de estado del ciclo de vida. */
    data class LifecycleChanged(val from: SessionLifecycle, val to: SessionLifecycle) : SessionLifecycleEffect

    /** Verificación de un repertorio recibido contra su hash esperado. */
    data class VerifyRepertoire(
        val payload: String,
        val expectedHash: String,
        val sessionId: String,
        val eventId: String,
        val epoch: Long,
    ) : SessionLifecycleEffect
}
