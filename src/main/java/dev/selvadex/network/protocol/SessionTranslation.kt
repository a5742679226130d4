package dev.selvadex.network.protocol

import dev.selvadex.application.session.SessionLifecycle
import dev.selvadex.application.session.SessionParticipant
import dev.selvadex.application.session.SessionRepertoire
import dev.selvadex.application.session.SessionRole
import dev.selvadex.domain.identity.DeviceId
import dev.selvadex.domain.identity.EventId
import dev.selvadex.domain.identity.SessionEpoch
import dev.selvadex.domain.identity.SessionId
import dev.selvadex.domain.identity.SongId

//enum a enum, por nombre: cada WireX tiene su correspondiente de engine.

fun SessionLifecycle.toWire(): WireSessionLifecycle = when (this) {
    // The when is exhaustive, so adding a SessionLifecycle constant stops compilation until it is
    // mapped here.
    SessionLifecycle.CREATED -> WireSessionLifecycle.CREATED
    SessionLifecycle.DISCOVERABLE -> WireSessionLifecycle.DISCOVERABLE
    SessionLifecycle.JOINING -> WireSessionLifecycle.JOINING
    SessionLifecycle.READY -> WireSessionLifecycle.READY
    SessionLifecycle.RUNNING -> WireSessionLifecycle.RUNNING
    SessionLifecycle.PAUSED -> WireSessionLifecycle.PAUSED
    SessionLifecycle.DEGRADED -> WireSessionLifecycle.DEGRADED
    SessionLifecycle.ENDED -> WireSessionLifecycle.ENDED
}

/**
 * Inverse of SessionLifecycle.toWire; each constant maps to its namesake, so a round trip returns
 * the same value, and a new wire constant must be mapped here too.
 */
fun WireSessionLifecycle.toEngine(): SessionLifecycle = when (this) {
    WireSessionLifecycle.CREATED -> SessionLifecycle.CREATED
    WireSessionLifecycle.DISCOVERABLE -> SessionLifecycle.DISCOVERABLE
    WireSessionLifecycle.JOINING -> SessionLifecycle.JOINING
    WireSessionLifecycle.READY -> SessionLifecycle.READY
    WireSessionLifecycle.RUNNING -> SessionLifecycle.RUNNING
    WireSessionLifecycle.PAUSED -> SessionLifecycle.PAUSED
    WireSessionLifecycle.DEGRADED -> SessionLifecycle.DEGRADED
    WireSessionLifecycle.ENDED -> SessionLifecycle.ENDED
}

fun SessionRole.toWire(): WireSessionRole = when (this) {
    // Only these two roles exist on either side; a third one must be added to both mappings.
    SessionRole.DIRECTOR -> WireSessionRole.DIRECTOR
    SessionRole.PARTICIPANT -> WireSessionRole.PARTICIPANT
}

fun WireSessionRole.toEngine(): SessionRole = when (this) {
    // Inverse of SessionRole.toWire; each constant maps to its namesake in both directions.
    WireSessionRole.DIRECTOR -> SessionRole.DIRECTOR
    WireSessionRole.PARTICIPANT -> SessionRole.PARTICIPANT
}

//el repertorio del motor pasa al wire con los ids de canciones como cadenas.

fun SessionRepertoire.toWire(): WireRepertoire = WireRepertoire(
    contentHash = contentHash,
    payload = payload,
    songIds = songIds.map { it.value },
    medleyIds = medleyIds,
)

//el repertorio del wire y su contexto viajan separados; el motor los quiere re-atados

fun WireRepertoire.toEngine(context: WireSessionContext): SessionRepertoire = SessionRepertoire(
    contentHash = contentHash,
    payload = payload,
    songIds = songIds.map { SongId(it) },
    medleyIds = medleyIds,
    sessionId = SessionId(context.sessionId),
    eventId = EventId(context.eventId),
    epoch = SessionEpoch(context.epoch),
)

//arma el contexto de wire a partir de las identidades tipadas del dominio.

fun sessionContextOf(
    sessionId: SessionId,
    eventId: EventId,
    epoch: SessionEpoch,
    repertoireHash: String,
): WireSessionContext = WireSessionContext(sessionId.value, eventId.value, epoch.value, repertoireHash)

//el participante del dominio vuelve a wire tambien.

fun SessionParticipant.toWire(): WireRepertoireAck = WireRepertoireAck(
    accepted = isReady,
    verifiedHash = verifiedHash,
    reason = note,
)

//el sobre de red trae la identidad de dispositivo como cadena; el dominio la quiere tipada.

fun LanEnvelope.deviceIdentity(): DeviceId = DeviceId(deviceId)
