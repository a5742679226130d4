package dev.selvadex.network.session

import dev.selvadex.application.session.SessionLifecycle
import dev.selvadex.application.session.SessionParticipant
import dev.selvadex.domain.identity.DeviceId
import dev.selvadex.network.protocol.HeartbeatPolicy
import dev.selvadex.network.protocol.LanEnvelope
import dev.selvadex.network.protocol.LanMessageType
import dev.selvadex.network.protocol.SessionCodec
import dev.selvadex.network.protocol.WireJoinAccepted
import dev.selvadex.network.protocol.WireJoinRequest
import dev.selvadex.network.protocol.WireRepertoire
import dev.selvadex.network.protocol.WireRepertoireAck
import dev.selvadex.network.protocol.WireSessionContext
import dev.selvadex.network.protocol.WireSessionEnd
import dev.selvadex.network.protocol.WireSessionInfo

/**
 * Máquina del director: es también el registro de participantes. Las
 * respuestas se construyen aquí, con un mensaje por cada una.
 */
class SessionMasterMachine(
    val sessionId: String,
    val eventId: String,
    val epoch: Long,
    val repertoireHash: String,
    val directorDeviceId: String,
    private val directorName: String,
    private val eventTitle: String,
    private val itemCount: Int,
    private val repertoireBytes: Int,
    private val maxParticipants: Int = DEFAULT_MAX_PARTICIPANTS
) {
    /**
     * Keyed by the envelope's deviceId, in join order, so participants lists devices in the order
     * they entered.
     */
    private val registry = linkedMapOf<String, SessionParticipant>()
    private val heartbeat = HeartbeatPolicy()
    /**
     * Every encoded accept, refusal or end message consumes one value, so message ids never repeat
     * within one machine.
     */
    private var nextSeq = 0L
    /**
     * Only new entries advance it. The first participant gets 1, while repeated requests and
     * refusals leave it unchanged.
     */
    private var joinedCounter = 0L
    var lifecycle: SessionLifecycle = SessionLifecycle.CREATED
        private set
    /**
     * Starting at 0, the first heartbeatDue call measures the gap from time 0, so it passes
     * nowMillis itself to the policy.
     */
    private var lastHeartbeatMillis = 0L

    /** Siguiente sequence number del lado del director (único, crece). */
    fun nextSequence(): Long = nextSeq++

    /** Si toca emitir un heartbeat a [nowMillis]. */
    fun heartbeatDue(nowMillis: Long): Boolean {
        if (registry.isEmpty()) return false // no hay a quién latir
        return heartbeat.shouldSend(nowMillis - lastHeartbeatMillis)
    }

    /**
     * Must be called after each heartbeat is sent. Otherwise the gap keeps growing and
     * heartbeatDue keeps answering true.
     */
    fun recordHeartbeat(nowMillis: Long) {
        lastHeartbeatMillis = nowMillis
    }

    /**
     * Cadencia de heartbeats que la política emitiría recorriendo [windowMillis]
     * desde 0 en pasos de [tickMillis].
     */
    fun heartbeatsIn(windowMillis: Long, tickMillis: Long): Int {
        // Both ends are inclusive. For example, a window of 1000 with a tick of 100 runs 11
        // checks, at 0, 100, …, 1000. tickMillis must be above zero or the loop never ends.
        var sent = 0
        var lastEmission = 0L
        var t = 0L
        while (t <= windowMillis) {
            if (heartbeat.shouldSend(t - lastEmission)) {
                sent++
                lastEmission = t
            }
            t += tickMillis
        }
        return sent
    }

    /**
     * toList returns a snapshot, so later changes to the registry do not show up in a list already
     * handed out.
     */
    val participants: List<SessionParticipant> get() = registry.values.toList()
    val participantCount: Int get() = registry.size
    val readyCount: Int get() = registry.values.count { it.isReady }
    val isAcceptingJoins: Boolean get() = lifecycle.isActive

    fun context(): WireSessionContext = WireSessionContext(sessionId, eventId, epoch, repertoireHash)

    fun markDiscoverable(): List<SessionLifecycleEffect> = transitionTo(SessionLifecycle.DISCOVERABLE)

    /**
     * Procesa la solicitud de entrada de un participante. Siempre se genera una
     * respuesta JOIN_ACCEPTED, también al rechazar. Si el participante declara que
     * no tiene nada, se olvidan sus acuses negativos previos.
     */
    fun onJoinRequest(
        envelope: LanEnvelope,
        request: WireJoinRequest,
        repertoire: WireRepertoire,
        declaraQueNoTieneNada: Boolean = false,
        grant: String = ""
    ): SessionLifecycleOutcome {
        val sender = envelope.deviceId
        val ctx = context()

        // This runs before any acceptance check, so the counter resets even when the request ends
        // up refused.
        if (declaraQueNoTieneNada) {
            acusesNegativos.remove(sender)
        }
        // The order of checks matters. A registered device that repeats its request is answered
        // before the capacity check, so it still gets its acceptance when the session is full.
        if (!isAcceptingJoins) {
            return reject(sender, ctx, reason = "La sesión ha terminado")
        }
        // Una entrada contra otra época termina en rechazo explícito: el
        // participante debe saber que su intento no llegó donde él cree.
        if (envelope.sessionEpoch != epoch) {
            return reject(sender, ctx, reason = "Esa sesión no es la actual (época ${envelope.sessionEpoch}, esperada $epoch)")
        }
        // Repetición de una entrada ya aceptada: se reenvía la aceptación sin
        // tocar el registro.
        registry[sender]?.let { existing ->
            return SessionLifecycleOutcome.Handled(
                listOf(
                    SessionLifecycleEffect.Record("Solicitud repetida de ${existing.displayName}; se reenvía la respuesta"),
                    SessionLifecycleEffect.Send(
                        toDeviceId = sender,
                        text = acceptMessage(ctx, repertoire, grant),
                        type = LanMessageType.JOIN_ACCEPTED
                    )
                )
            )
        }
        // Lost or not-ready participants still hold a slot. Only revokeParticipant frees one.
        if (registry.size >= maxParticipants) {
            return reject(sender, ctx, reason = "La sesión está completa ($maxParticipants dispositivos)")
        }

        joinedCounter++
        registry[sender] = SessionParticipant(
            deviceId = DeviceId(sender),
            displayName = request.displayName,
            joinedSeq = joinedCounter,
            isReady = false,
            note = "Repertorio enviado; pendiente de verificar"
        )

        val effects = mutableListOf<SessionLifecycleEffect>(
            SessionLifecycleEffect.Record("${request.displayName} entra en la sesión"),
            SessionLifecycleEffect.Send(sender, acceptMessage(ctx, repertoire, grant), LanMessageType.JOIN_ACCEPTED)
        )
        // Each new entry sets JOINING whatever the current state was. If the state is already
        // JOINING, no event is added.
        effects += transitionTo(SessionLifecycle.JOINING)
        return SessionLifecycleOutcome.Handled(effects)
    }

    /**
     * Procesa la verificación del repertorio: si el hash verificado no
     * coincide con el de la sesión, el participante queda fuera.
     */
    fun onRepertoireAck(envelope: LanEnvelope, ack: WireRepertoireAck): SessionLifecycleOutcome {
        val sender = envelope.deviceId
        // An unknown sender is ignored before the epoch is looked at.
        val participant = registry[sender]
            ?: return SessionLifecycleOutcome.Ignored("Confirmación de un dispositivo que no está en la sesión ($sender)")
        if (envelope.sessionEpoch != epoch) {
            return SessionLifecycleOutcome.Ignored("Confirmación de otra época (${envelope.sessionEpoch}, esperada $epoch)")
        }

        // Repertorio RECHAZADO: al primer fallo se le da la ocasión de volver a
        // pedirlo con el repertorio ya aprendido; al segundo se le cierra la sesión.
        if (!ack.accepted) {
            // attempts is read before the increment, so the first refusal sees 0. Only a "has
            // nothing" join or a revoke resets it, so every refusal after the first sends
            // SESSION_END.
            val attempts = acusesNegativos[sender] ?: 0
            acusesNegativos[sender] = attempts + 1
            // The participant stays in the registry even when SESSION_END is sent; it is only
            // marked not ready.
            registry[sender] = participant.copy(
                isReady = false,
                note = ack.reason.ifBlank { "El participante no pudo validar el repertorio" },
                verifiedHash = ack.verifiedHash
            )
            return if (attempts == 0) {
                // 1er rechazo: continúa en la sesión; el participante reintenta.
                SessionLifecycleOutcome.Handled(
                    listOf(
                        SessionLifecycleEffect.Record(
                            "${participant.displayName} NO está listo: ${ack.reason} — se le da la ocasión de reintentar con el repertorio aprendido"
                        )
                    )
                )
            } else {
                // 2º rechazo: se le envía el fin de sesión.
                SessionLifecycleOutcome.Handled(
                    listOf(
                        SessionLifecycleEffect.Record("${participant.displayName} NO está listo tras reintentar: ${ack.reason}"),
                        SessionLifecycleEffect.Send(
                            sender,
                            endMessage("No se ha podido validar el repertorio"),
                            LanMessageType.SESSION_END
                        )
                    )
                )
            }
        }

        // Repertorio verificado pero de otro hash: fuera sin reintento.
        val coincide = ack.verifiedHash == repertoireHash
        // A mismatched hash also stays registered, with isReady false, while SESSION_END goes out.
        registry[sender] = participant.copy(
            isReady = coincide,
            note = if (coincide) "Repertorio verificado (${repertoireHash.take(12)}…)"
            else "El repertorio verificado NO coincide con el de la sesión",
            verifiedHash = ack.verifiedHash
        )
        if (!coincide) {
            return SessionLifecycleOutcome.Handled(
                listOf(
                    SessionLifecycleEffect.Record(
                        "${participant.displayName} verificó OTRO repertorio: ${ack.verifiedHash.take(12)}… frente a ${repertoireHash.take(12)}…"
                    ),
                    SessionLifecycleEffect.Send(
                        sender,
                        endMessage("El repertorio no coincide con el de la sesión. Vuelve a entrar."),
                        LanMessageType.SESSION_END
                    )
                )
            )
        }

        val effects = mutableListOf<SessionLifecycleEffect>(
            SessionLifecycleEffect.Record("${participant.displayName} está LISTO (${repertoireHash.take(12)}…)")
        )
        // Al primer listo, la sesión pasa de "uniéndose" a "lista".
        if (readyCount > 0 && lifecycle == SessionLifecycle.JOINING) {
            effects += transitionTo(SessionLifecycle.READY)
        }
        return SessionLifecycleOutcome.Handled(effects)
    }

    /** El director pone la sesión en marcha. */
    fun markRunning(): List<SessionLifecycleEffect> = transitionTo(SessionLifecycle.RUNNING)

    /** El director pausa la sesión. */
    fun markPaused(): List<SessionLifecycleEffect> = transitionTo(SessionLifecycle.PAUSED)

    /** La sesión sigue viva pero algo cojea: en marcha o en pausa pasa a "degradada". */
    fun markDegraded(reason: String): List<SessionLifecycleEffect> = when (lifecycle) {
        SessionLifecycle.RUNNING, SessionLifecycle.PAUSED ->
            transitionTo(SessionLifecycle.DEGRADED) + SessionLifecycleEffect.Record(reason)
        else -> listOf(SessionLifecycleEffect.Record("Degradación anotada sin cambio de estado: $reason"))
    }

    /** Sale de "degradada" a "lista". */
    fun markRecovered(): List<SessionLifecycleEffect> = when (lifecycle) {
        SessionLifecycle.DEGRADED -> transitionTo(SessionLifecycle.READY)
        else -> emptyList()
    }

    /** El director cierra la sesión: se envía SESSION_END y se vacía el registro. */
    fun end(reason: String): List<SessionLifecycleEffect> {
        // A repeated end sends nothing and changes nothing.
        if (lifecycle == SessionLifecycle.ENDED) {
            return listOf(SessionLifecycleEffect.Record("La sesión ya estaba terminada"))
        }
        // The end message is encoded before the state change and the clear, using the current
        // context.
        val effects = mutableListOf<SessionLifecycleEffect>(
            SessionLifecycleEffect.Send(null, endMessage(reason), LanMessageType.SESSION_END)
        )
        effects += transitionTo(SessionLifecycle.ENDED)
        // acusesNegativos is not cleared here.
        registry.clear()
        return effects
    }

    /** El dispositivo no vuelve: sigue en el registro, pero deja de contar como listo. */
    fun onParticipantLost(deviceId: String, reason: String): List<SessionLifecycleEffect> {
        // An unknown device yields no effects. A known one keeps its slot and its joinedSequence.
        val participant = registry[deviceId] ?: return emptyList()
        registry[deviceId] = participant.copy(isReady = false, note = reason)
        return listOf(SessionLifecycleEffect.Record("${participant.displayName}: $reason"))
    }

    /**
     * El director retira el acceso a un participante: sale del registro y se
     * olvidan sus acuses negativos.
     */
    fun revokeParticipant(deviceId: String): List<SessionLifecycleEffect> {
        val participant = registry.remove(deviceId) ?: return emptyList()
        acusesNegativos.remove(deviceId)
        return listOf(
            SessionLifecycleEffect.Record("${participant.displayName}: acceso retirado por el director")
        )
    }

    /** Resumen de la sesión para el participante. */
    private fun info(): WireSessionInfo =
        WireSessionInfo(eventTitle, directorName, itemCount, repertoireBytes)

    /**
     * Intentos de acuse NEGATIVO por participante. El rechazo no expulsa al
     * primer fallo: se le da UN reintento con el repertorio ya aprendido; el
     * segundo rechazo cierra su sesión.
     */
    private val acusesNegativos = mutableMapOf<String, Int>()

    /**
     * Each call consumes a sequence number, including resends for repeated requests.
     */
    private fun acceptMessage(ctx: WireSessionContext, repertoire: WireRepertoire, grant: String): String =
        SessionCodec.encodeJoinAccepted(
            messageId = "join-accept-${nextSequence()}",
            deviceId = directorDeviceId,
            context = ctx,
            accepted = WireJoinAccepted(
                accepted = true,
                info = info(),
                repertoire = repertoire,
                grant = grant
            )
        )

    private fun endMessage(reason: String): String =
        SessionCodec.encodeSessionEnd(
            messageId = "end-${nextSequence()}",
            deviceId = directorDeviceId,
            context = context(),
            end = WireSessionEnd(reason = reason)
        )

    /**
     * The refusal carries neither session info nor repertoire, and it leaves the registry
     * untouched.
     */
    private fun reject(sender: String, ctx: WireSessionContext, reason: String): SessionLifecycleOutcome =
        SessionLifecycleOutcome.Handled(
            listOf(
                SessionLifecycleEffect.Record("Entrada rechazada a $sender: $reason"),
                SessionLifecycleEffect.Send(
                    toDeviceId = sender,
                    text = SessionCodec.encodeJoinAccepted(
                        messageId = "join-accept-${nextSequence()}",
                        deviceId = directorDeviceId,
                        context = ctx,
                        accepted = WireJoinAccepted(
                            accepted = false,
                            reason = reason
                        )
                    ),
                    type = LanMessageType.JOIN_ACCEPTED
                )
            )
        )

    private fun transitionTo(next: SessionLifecycle): List<SessionLifecycleEffect> {
        // A transition to the current state produces no event, so the mark… methods can be called
        // repeatedly without duplicating LifecycleChanged.
        if (next == lifecycle) return emptyList()
        val from = lifecycle
        lifecycle = next
        return listOf(SessionLifecycleEffect.LifecycleChanged(from, next))
    }

    companion object {
        const val DEFAULT_MAX_PARTICIPANTS = 12
    }
}
