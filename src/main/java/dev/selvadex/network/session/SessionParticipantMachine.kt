package dev.selvadex.network.session

import dev.selvadex.application.session.SessionLifecycle
import dev.selvadex.network.protocol.LanEnvelope
import dev.selvadex.network.protocol.LanMessageType
import dev.selvadex.network.protocol.SessionCodec
import dev.selvadex.network.protocol.WireJoinAccepted
import dev.selvadex.network.protocol.WireJoinRequest
import dev.selvadex.network.protocol.WireRepertoire
import dev.selvadex.network.protocol.WireRepertoireAck
import dev.selvadex.network.protocol.WireSessionContext
import dev.selvadex.network.protocol.WireSessionInfo

/**
 * Máquina del ROL PARTICIPANTE de la sesión compartida.
 *
 * Flujo cubierto: `CREATED → JOINING (join-request) → join-accepted+repertorio →
 * VerifyRepertoire → READY (repertoire-ack verified) → RUNNING`; también el rechazo
 * de entrada, pendiente (“esperando aprobación”), la discrepancia de hash, el rechazo
 * de verificación, `session-end`, la desconexión mid-sesión (`DEGRADED`) y la
 * recuperación (`markRecovered` la devuelve a `READY`). La verificación real del
 * repertorio se pide con el efecto `VerifyRepertoire`; la máquina sola conduce.
 */
class SessionParticipantMachine(
    val deviceId: String,
    private val displayName: String,
) {
    var lifecycle: SessionLifecycle = SessionLifecycle.CREATED
        private set

    /** Hash verificado del repertorio de la sesión actual; vacío hasta `READY`. */
    var verifiedHash: String = ""
        private set

    /** Último motivo relevante (rechazo, fin de sesión, desconexión). */
    var note: String = ""
        private set

    /** Hash del repertorio recibido del director cuando no coincide con el anunciado. */
    var learnedDirectorHash: String = ""
        private set

    /** eventId que el director envía en su contexto. */
    var learnedDirectorEventId: String = ""
        private set

    /** `true` si hay un hash verificado y coincide con el de la sesión actual. */
    val isReady: Boolean
        get() = verifiedHash.isNotEmpty() && verifiedHash == context?.repertoireHash

    var context: WireSessionContext? = null
        private set

    /** Datos de presentación de la sesión recibidos con el join-accepted. */
    var info: WireSessionInfo? = null
        private set

    private var nextSeq = 0L

    /**
     * Each call consumes one number: the first join request is "join-req-0", the next
     * "join-req-1".
     */
    fun nextSequence(): Long = nextSeq++

    /**
     * Anuncia la entrada a la sesión descubierta (`CREATED`/`ENDED → JOINING`) y emite el
     * `join-request` con la prueba de invitación, el fingerprint y el permiso de reconexión.
     */
    fun joinRequest(
        advertised: WireSessionContext,
        invitationProof: String = "",
        clientFingerprint: String = "",
        reconnectGrant: String = "",
    ): List<SessionLifecycleEffect> {
        // The guard runs before the context is overwritten, so a second request while one is in
        // flight leaves the current session intact.
        if (lifecycle != SessionLifecycle.CREATED && lifecycle != SessionLifecycle.ENDED) {
            return listOf(SessionLifecycleEffect.Record("Ya hay una entrada en curso"))
        }
        context = advertised
        val effects = mutableListOf<SessionLifecycleEffect>()
        effects += SessionLifecycleEffect.Send(
            toDeviceId = null,
            text = SessionCodec.encodeJoinRequest(
                messageId = "join-req-${nextSequence()}",
                deviceId = deviceId,
                context = advertised,
                request = WireJoinRequest(
                    role = "PARTICIPANT",
                    displayName = displayName,
                    invitationProof = invitationProof,
                    clientFingerprint = clientFingerprint,
                    reconnectGrant = reconnectGrant,
                ),
            ),
            type = LanMessageType.JOIN_REQUEST,
        )
        effects += transitionTo(SessionLifecycle.JOINING)
        return effects
    }

    /**
     * Procesa un `join-accepted`: si vino el repertorio, pide su verificación
     * (`VerifyRepertoire`); si todavía está pendiente anota el estado; si viene el
     * rechazo, vuelve a `CREATED` con la razón. El `contentHash` recibido se
     * contrasta con el hash esperado.
     */
    fun onJoinAccepted(
        envelope: LanEnvelope,
        body: WireJoinAccepted,
        expectedHash: String,
        directorContext: WireSessionContext? = null,
    ): SessionLifecycleOutcome {
        val current = context
        // Epochs are compared only once a context exists. With no context, a reply from any epoch
        // is accepted.
        if (current != null && envelope.sessionEpoch != current.epoch) {
            return SessionLifecycleOutcome.Ignored(
                "Respuesta de otra época (${envelope.sessionEpoch}, esperada ${current.epoch})",
            )
        }
        directorContext?.eventId?.takeIf { it.isNotBlank() }?.let { learnedDirectorEventId = it }
        // A pending reply leaves the state in JOINING. The director's eventId is learned above,
        // before this check, so a pending reply still records it.
        if (body.pending) {
            note = "Esperando la aprobación del director"
            return SessionLifecycleOutcome.Handled(listOf(SessionLifecycleEffect.Record(note)))
        }
        if (!body.accepted) {
            note = body.reason.ifBlank { "El director ha rechazado la entrada" }
            val effects = mutableListOf<SessionLifecycleEffect>()
            effects += SessionLifecycleEffect.Record("Entrada rechazada: $note")
            effects += transitionTo(SessionLifecycle.CREATED)
            return SessionLifecycleOutcome.Handled(effects)
        }
        val repertoire: WireRepertoire = body.repertoire
            ?: return SessionLifecycleOutcome.Rejected("Aceptado sin repertorio")
        // A hash mismatch sends a negative ack and returns to CREATED without asking for
        // verification. If no context exists yet, the ack uses a context with an empty session and
        // event id, built from the envelope's epoch.
        if (repertoire.contentHash != expectedHash) {
            note = "El repertorio recibido no es el que la sesión anunció"
            learnedDirectorHash = repertoire.contentHash
            val effects = mutableListOf<SessionLifecycleEffect>()
            effects += SessionLifecycleEffect.Record(note)
            effects += SessionLifecycleEffect.Send(
                null,
                SessionCodec.encodeRepertoireAck(
                    messageId = "repertoire-ack",
                    deviceId = deviceId,
                    context = current ?: WireSessionContext(
                        sessionId = "",
                        eventId = "",
                        epoch = envelope.sessionEpoch,
                        repertoireHash = repertoire.contentHash,
                    ),
                    ack = WireRepertoireAck(accepted = false, verifiedHash = "", reason = note),
                ),
                LanMessageType.REPERTOIRE_ACK,
            )
            effects += transitionTo(SessionLifecycle.CREATED)
            return SessionLifecycleOutcome.Handled(effects)
        }
        info = body.info
        // El director es autoritativo para el id de su sesión: si el join-accepted
        // trae su contexto, lo adoptamos.
        val adoptedSessionId = directorContext?.sessionId
            ?.takeIf { it.isNotBlank() }
            ?: current?.sessionId
            ?: ""
        // El eventId también se toma del director cuando lo trae.
        val adoptedEventId = directorContext?.eventId
            ?.takeIf { it.isNotBlank() }
            ?: current?.eventId
            ?: ""
        // The state does not change here and stays JOINING until onRepertoireVerified. The epoch
        // comes from the local context when one exists, otherwise from the envelope.
        return SessionLifecycleOutcome.Handled(
            listOf(
                SessionLifecycleEffect.Record(
                    "Repertorio recibido (${repertoire.contentHash.take(12)}…); verificando",
                ),
                SessionLifecycleEffect.VerifyRepertoire(
                    payload = repertoire.payload,
                    expectedHash = expectedHash,
                    sessionId = adoptedSessionId,
                    eventId = adoptedEventId,
                    epoch = current?.epoch ?: envelope.sessionEpoch,
                ),
            ),
        )
    }

    /** Resultado de la verificación del repertorio: emite el repertoire-ack y pasa a READY o vuelve a CREATED. */
    fun onRepertoireVerified(verifiedHash: String, failureReason: String): SessionLifecycleOutcome {
        val current = context
            ?: return SessionLifecycleOutcome.Rejected("No hay sesión en curso")
        // A non-empty failure reason fails even when a hash is present. A reason made only of
        // whitespace is replaced by the default text.
        if (failureReason.isNotEmpty() || verifiedHash.isEmpty()) {
            note = failureReason.ifBlank { "No se pudo verificar el repertorio" }
            return refuse(current, note)
        }
        // The check is against the advertised context hash, not the expectedHash given to
        // onJoinAccepted. Both must agree for the session to reach READY.
        if (verifiedHash != current.repertoireHash) {
            return refuse(current, "El repertorio verificado no coincide con el anunciado")
        }
        // The hash is stored before moving to READY, so isReady is already true when
        // LifecycleChanged is emitted.
        this.verifiedHash = verifiedHash
        note = "Repertorio verificado (${verifiedHash.take(12)}…)"
        val effects = mutableListOf<SessionLifecycleEffect>()
        effects += SessionLifecycleEffect.Record(note)
        effects += SessionLifecycleEffect.Send(
            null,
            SessionCodec.encodeRepertoireAck(
                messageId = "repertoire-ack",
                deviceId = deviceId,
                context = current,
                ack = WireRepertoireAck(accepted = true, verifiedHash = verifiedHash),
            ),
            LanMessageType.REPERTOIRE_ACK,
        )
        effects += transitionTo(SessionLifecycle.READY)
        return SessionLifecycleOutcome.Handled(effects)
    }

    /**
     * This applies from any state. verifiedHash and the context are kept, so isReady can stay true
     * after ENDED.
     */
    fun onSessionEnd(reason: String): List<SessionLifecycleEffect> {
        note = reason.ifBlank { "El director ha terminado la sesión" }
        val effects = mutableListOf<SessionLifecycleEffect>()
        effects += SessionLifecycleEffect.Record(note)
        effects += transitionTo(SessionLifecycle.ENDED)
        return effects
    }

    /** Desconexión mid-sesión: `READY`/`RUNNING`/`PAUSED` → `DEGRADED`, con motivo. */
    fun markDegraded(reason: String): List<SessionLifecycleEffect> {
        // The note is overwritten even when the state does not allow degrading. The transition
        // effect is placed before the Record.
        note = reason
        return when (lifecycle) {
            SessionLifecycle.READY, SessionLifecycle.RUNNING, SessionLifecycle.PAUSED ->
                transitionTo(SessionLifecycle.DEGRADED) + SessionLifecycleEffect.Record(reason)
            else -> listOf(SessionLifecycleEffect.Record(reason))
        }
    }

    /**
     * Recuperación: `DEGRADED → READY`, con motivo. En cualquier otro estado no
     * emite efectos.
     */
    fun markRecovered(reason: String): List<SessionLifecycleEffect> {
        // The note is updated even when no effects are returned.
        note = reason
        return when (lifecycle) {
            SessionLifecycle.DEGRADED -> transitionTo(SessionLifecycle.READY) +
                SessionLifecycleEffect.Record(reason)
            else -> emptyList()
        }
    }

    /** Marca el inicio de la reproducción (transición a `RUNNING`). */
    fun markRunning(): List<SessionLifecycleEffect> = transitionTo(SessionLifecycle.RUNNING)

    /**
     * The state is set directly, not through transitionTo, so no LifecycleChanged effect or log is
     * produced. Context, info, learned values and the sequence counter are kept.
     */
    fun resetForRetry() {
        verifiedHash = ""
        note = ""
        lifecycle = SessionLifecycle.CREATED
    }

    private fun refuse(current: WireSessionContext, reason: String): SessionLifecycleOutcome {
        note = reason
        val effects = mutableListOf<SessionLifecycleEffect>()
        effects += SessionLifecycleEffect.Record("Verificación fallida: $reason")
        effects += SessionLifecycleEffect.Send(
            null,
            SessionCodec.encodeRepertoireAck(
                messageId = "repertoire-ack",
                deviceId = deviceId,
                context = current,
                ack = WireRepertoireAck(accepted = false, verifiedHash = "", reason = reason),
            ),
            LanMessageType.REPERTOIRE_ACK,
        )
        effects += transitionTo(SessionLifecycle.CREATED)
        return SessionLifecycleOutcome.Handled(effects)
    }

    private fun transitionTo(next: SessionLifecycle): List<SessionLifecycleEffect> {
        val previous = lifecycle
        // Moving to the current state returns no effects and writes no log. Repeated calls are
        // therefore harmless.
        if (next == previous) return emptyList()
        lifecycle = next
        // Endings get a distinct log marker so they can be told apart from other transitions.
        if (next == SessionLifecycle.ENDED) {
            android.util.Log.i(
                "ObySession",
                "DIAG TRANSICION_ENDED previo=${previous.name} nuevo=${next.name} origen=LOCAL_TRANSITION rol=PARTICIPANTE",
            )
        } else {
            android.util.Log.i(
                "ObySession",
                "DIAG TRANSICION previo=${previous.name} nuevo=${next.name} rol=PARTICIPANTE",
            )
        }
        return listOf(SessionLifecycleEffect.LifecycleChanged(from = previous, to = next))
    }
}
