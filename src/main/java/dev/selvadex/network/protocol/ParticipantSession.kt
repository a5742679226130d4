package dev.selvadex.network.protocol

/**
 * Máquina de estado **pura** (sin red, sin Android, sin hilos) de la sesión de un
 * participante.
 *
 * Cada mensaje entrante pasa por [onMessage], que decide qué hacer y —muy importante— se checa
 * la identidad de sesión **antes** que cualquier otra cosa:
 *
 *  - si la época del mensaje es mayor que la conocida, se reinicia la sesión
 *    (limpia el dedup y el último seq) y se avisa vía [SessionOutcome.EpochChanged];
 *    si es menor, el mensaje se ignora.
 *
 * Así nunca se comparan `seq` de dos épocas distintas.
 */
class ParticipantSession(
    /** Id de este participante; se usa para ignorar mensajes propios. */
    val deviceId: String,
    /** Época con la que se inicia la sesión. */
    initialEpoch: Long,
    /** Tamaño de la ventana corta para descartar duplicados. */
    private val dedupWindow: Int = DEFAULT_DEDUP_WINDOW,
) {
    /** Época de sesión vigente. */
    var epoch: Long = initialEpoch
        private set

    /** Seq del último SESSION_STATE aplicado en esta época. -1 = ninguno todavía. */
    var lastAppliedSeq: Long = -1L
        private set

    private val recentMessageIds = ArrayDeque<String>()

    private var seenCount: Long = 0

    /** ¿ya aplicó al menos un estado en esta época? */
    val hasState: Boolean get() = lastAppliedSeq >= 0

    /** Cantidad de messageIds recordados en esta época. */
    val messagesSeen: Long get() = seenCount

    /**
     * Procesa un mensaje recibido y devuelve el [SessionOutcome].
     */
    fun onMessage(message: LanMessage): SessionOutcome {
        val env = message.envelope

        // ── 1) Identidad de sesión: SIEMPRE lo primero ──────────────────────
        if (env.sessionEpoch < epoch) {
            return SessionOutcome.Ignored("Mensaje de época anterior (${env.sessionEpoch} < $epoch)")
        }
        if (env.sessionEpoch != epoch) {
            val previous = epoch
            epoch = env.sessionEpoch
            lastAppliedSeq = -1L
            recentMessageIds.clear()
            seenCount = 0
            return SessionOutcome.EpochChanged(previous, epoch)
        }

        // ── 2) Mensaje propio ───────────────────────────────────────────────
        if (env.deviceId == deviceId) {
            return SessionOutcome.Ignored("Mensaje propio (${env.messageId})")
        }

        // ── 3) Deduplicación por messageId ──────────────────────────────────
        if (isDuplicate(env.messageId)) {
            // A duplicate is acknowledged again with replayed = true but never applied a second
            // time.
            return SessionOutcome.Handled(
                listOf(
                    SessionEffect.Record("Duplicado ignorado: ${env.messageId}"),
                    SessionEffect.Reply(LanMessageType.ACK, env.messageId, replayed = true, note = "duplicado"),
                ),
            )
        }

        // ── 4) Despacho por tipo ────────────────────────────────────────────
        return when (message) {
            is LanMessage.State -> handleState(message)
            is LanMessage.Command -> handleCommand(message)
            is LanMessage.Heartbeat -> {
                remember(env.messageId)
                SessionOutcome.Handled(
                    listOf(SessionEffect.Reply(LanMessageType.ACK, env.messageId, note = "latido")),
                )
            }
            is LanMessage.Hello -> {
                // Hello is not remembered, so a repeated Hello is never treated as a duplicate and
                // is acknowledged every time.
                SessionOutcome.Handled(
                    listOf(
                        SessionEffect.Record("Saludo de ${env.deviceId}: ${message.body.role}"),
                        SessionEffect.Reply(LanMessageType.ACK, env.messageId),
                    ),
                )
            }
            is LanMessage.Ack -> {
                remember(env.messageId)
                SessionOutcome.Handled(
                    listOf(
                        SessionEffect.Nothing,
                        SessionEffect.Record("Confirmado ${message.body.ackedMessageId}"),
                    ),
                )
            }
            is LanMessage.Error -> {
                remember(env.messageId)
                SessionOutcome.Handled(
                    listOf(
                        SessionEffect.Nothing,
                        SessionEffect.Record("Error del maestro ${message.body.code}: ${message.body.detail}"),
                    ),
                )
            }
            is LanMessage.Unknown -> SessionOutcome.Rejected(message.reason)
            // El reloj se atiende fuera de esta máquina; los mensajes de sesión se rechazan.
            is LanMessage.ClockPing, is LanMessage.ClockPong ->
                SessionOutcome.Ignored("Mensaje de reloj (${env.messageType}) atendido fuera de la maquina de ejecución")
            is LanMessage.Session ->
                SessionOutcome.Rejected("Mensaje de sesión (${env.messageType}) no atendido por el motor de ejecución")
        }
    }

    /**
     * Only a STATE with a seq strictly above the last applied one is accepted. After a reset,
     * lastAppliedSeq is -1, so any seq of 0 or more passes and a negative seq is stale.
     */
    private fun handleState(message: LanMessage.State): SessionOutcome {
        val env = message.envelope
        // Estado antiguo: se descarta y se responde con error.
        if (env.seq <= lastAppliedSeq) {
            // A stale state is not remembered, so each retransmission of it gets STALE_STATE again
            // rather than a duplicate ACK.
            return SessionOutcome.Handled(
                listOf(
                    SessionEffect.Record("Estado antiguo descartado: seq ${env.seq} <= $lastAppliedSeq"),
                    SessionEffect.Reply(
                        LanMessageType.ERROR,
                        env.messageId,
                        replayed = false,
                        note = "estado antiguo (seq ${env.seq})",
                        errorCode = "STALE_STATE",
                    ),
                ),
            )
        }
        remember(env.messageId)
        lastAppliedSeq = env.seq
        return SessionOutcome.Handled(
            listOf(
                SessionEffect.ApplySnapshot(message.body, env.seq),
                SessionEffect.Reply(LanMessageType.ACK, env.messageId),
            ),
        )
    }

    /**
     * Commands have no seq ordering; the messageId window is their only protection against being
     * applied twice.
     */
    private fun handleCommand(message: LanMessage.Command): SessionOutcome {
        val env = message.envelope
        remember(env.messageId)
        return SessionOutcome.Handled(
            listOf(
                SessionEffect.ApplyCommand(message.body, env.messageId),
                SessionEffect.Reply(LanMessageType.ACK, env.messageId),
            ),
        )
    }

    /** Guarda el messageId en la ventana corta de duplicados. */
    fun remember(id: String) {
        // The window is FIFO. With a window of 64, an id is forgotten once 64 newer ids have been
        // remembered, and it is then accepted again. A window of 0 or less empties the deque on
        // every call, so nothing is ever detected as a duplicate.
        recentMessageIds.addLast(id)
        // This count is not capped by the window and goes back to zero only on an epoch change.
        seenCount.let { seenCount += 1 }
        while (recentMessageIds.size > dedupWindow) {
            recentMessageIds.removeFirst()
        }
    }

    /**
     * Linear scan, which costs O(dedupWindow) per message.
     */
    private fun isDuplicate(messageId: String): Boolean = messageId in recentMessageIds

    companion object {
        const val DEFAULT_DEDUP_WINDOW = 64
    }
}
