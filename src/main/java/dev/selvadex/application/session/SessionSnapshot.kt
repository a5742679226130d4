/*
 * Holds one session's state as a single value: its ids, title, role, lifecycle, participants and
 * repertoire hash, plus optional playback details. Readiness counts and a Spanish lifecycle label
 * are derived from these fields on each access, not stored.
 */
package dev.selvadex.application.session

import dev.selvadex.domain.identity.DeviceId
import dev.selvadex.domain.identity.EventId
import dev.selvadex.domain.identity.SessionId
import dev.selvadex.timing.clock.PlaybackState

/** Instantánea del estado de una sesión. */
data class SessionSnapshot(
    val sessionId: SessionId,
    val eventId: EventId,
    val eventTitle: String,
    val role: SessionRole,
    val lifecycle: SessionLifecycle,
    val masterDeviceId: DeviceId,
    val participants: List<SessionParticipant>,
    val repertoireHash: String,
    /** Estado de reproducción; null si no hay. */
    val playback: PlaybackState? = null,
    val positionLabel: String = "",
    val sectionLabel: String = "",
    val tempoBpm: Int = 0,
    val itemIndex: Int = 0,
    val itemCount: Int = 0,
    val note: String = "",
) {
    /**
     * Scans the participant list on every read, so an empty list gives zero.
     */
    val readyCount: Int get() = participants.count { it.isReady }
    val totalCount: Int get() = participants.size
    /**
     * With three participants and one ready, readyCount is 1 and this is true.
     */
    val hasReadyParticipant: Boolean get() = readyCount > 0

    val lifecycleLabel: String
        get() = when (lifecycle) {
            SessionLifecycle.CREATED -> "Sesión creada"
            SessionLifecycle.DISCOVERABLE -> "Anunciando en la red"
            SessionLifecycle.JOINING -> "Entrando un participante"
            SessionLifecycle.READY -> "Listos para tocar"
            SessionLifecycle.RUNNING -> "Tocando juntos"
            SessionLifecycle.PAUSED -> "Pausa del director"
            SessionLifecycle.DEGRADED -> "Conexión degradada"
            SessionLifecycle.ENDED -> "Sesión terminada"
        }
}
