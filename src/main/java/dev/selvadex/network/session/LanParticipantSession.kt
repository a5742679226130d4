/*
 * Joins a LAN session as a participant: it browses for an advertised session, opens a TCP link to
 * the first one found, sends a hello, and runs each incoming text through LanCodec and
 * ParticipantSession. The resulting effects become position or command calls on the target, or
 * ACK/ERROR replies on the link. A daemon heartbeat thread started by start() measures silence
 * every 250 ms, closes a silent link past the policy threshold and reconnects through the
 * browser's discovered list unless reconnection is disabled. Every change replaces the status
 * through copy and is pushed to onStatusChanged by publish(). stop() ends both the loop and the
 * link.
 */
package dev.selvadex.network.session

import dev.selvadex.application.live.ExecutionCommandTarget
import dev.selvadex.network.discovery.DiscoveredSession
import dev.selvadex.network.discovery.NsdSessionBrowser
import dev.selvadex.network.discovery.SessionDiscoveryListener
import dev.selvadex.network.protocol.ConnectionState
import dev.selvadex.network.protocol.HeartbeatPolicy
import dev.selvadex.network.protocol.LanCodec
import dev.selvadex.network.protocol.LanDecodeResult
import dev.selvadex.network.protocol.LanMessageType
import dev.selvadex.network.protocol.LanRole
import dev.selvadex.network.protocol.ParticipantSession
import dev.selvadex.network.protocol.SessionCounters
import dev.selvadex.network.protocol.SessionEffect
import dev.selvadex.network.protocol.SessionOutcome
import dev.selvadex.network.protocol.toExecution
import dev.selvadex.network.protocol.toSession
import dev.selvadex.network.transport.LanTransport
import dev.selvadex.network.transport.LanTransportListener
import dev.selvadex.network.transport.TcpLanTransport
import java.util.UUID
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.concurrent.thread

/**
 * Conecta la red a un [ExecutionCommandTarget] como PARTICIPANTE.
 *
 * Combina el descubrimiento Android ([NsdSessionBrowser]), el transporte
 * ([TcpLanTransport]) y la máquina pura [ParticipantSession]. El enlace no
 * reclama autoridad sobre el timing musical: cada estado recibido se aplica
 * vía `target.applyPosition` y el reloj sigue siendo local. Si el enlace cae,
 * la música sigue sonando.
 */
class LanParticipantSession(
    private val browser: NsdSessionBrowser,
    private val deviceId: String,
    private val deviceLabel: String,
    private val target: ExecutionCommandTarget,
    private val policy: HeartbeatPolicy = HeartbeatPolicy(),
    private val clock: LivenessClock = LivenessClock.SYSTEM,
    private val epoch: Long = 1L,
) {
    /**
     * Receives each status produced by publish(); it runs on whichever thread made the change,
     * including the heartbeat thread.
     */
    var onStatusChanged: ((LanStatus) -> Unit)? = null

    /**
     * Snapshots and replies read participant.epoch, while the hello and the initial status use the
     * constructor epoch.
     */
    private val participant = ParticipantSession(deviceId = deviceId, initialEpoch = epoch)
    /**
     * A single mutable counters object; handlers bump it and then re-attach it with
     * status.copy(counters = counters) before publishing.
     */
    private val counters = SessionCounters()

    /**
     * Volatile because it is replaced from the heartbeat thread as well as from discovery,
     * transport and caller code.
     */
    @Volatile
    var status: LanStatus = LanStatus(role = LanRole.PARTICIPANT, epoch = epoch)
        private set
    /**
     * Makes start and stop act once per run, and is the flag the heartbeat loop polls to exit.
     */
    private val running = AtomicBoolean(false)
    private var transport: LanTransport? = null
    /**
     * Set on each received message and each successful connect; silence is measured from here and
     * is not reset on disconnect, so it keeps growing until a connect succeeds.
     */
    private var lastActivityMillis = 0L
    private var discoveryStartedMillis: Long? = null
    private var connectStartedMillis: Long? = null

    /**
     * Permite al llamador desactivar la reconexión automática en el experimento
     * de enlace caído.
     */
    var reconnectionEnabled: Boolean = true

    /**
     * A second call while running returns at once; the permission report is only stored in the
     * status for display.
     */
    fun start(permissionReport: String = "") {
        if (!running.compareAndSet(false, true)) return
        discoveryStartedMillis = clock.nowMillis()
        lastActivityMillis = clock.nowMillis()
        status = status.copy(
            connection = ConnectionState.DISCOVERING,
            note = "Buscando 'SelvaDex Session' en la red local",
            permissionReport = permissionReport,
        )
        publish()
        browser.start(object : SessionDiscoveryListener {
            override fun onFound(session: DiscoveredSession) {
                // With discovery started at 1000 ms and a find at 1350 ms this is 350; the elvis
                // below keeps the first value, so later finds never overwrite it.
                val discoveryLatency = discoveryStartedMillis?.let { clock.nowMillis() - it }
                status = status.copy(
                    discovered = browser.discovered,
                    discoveryMillis = status.discoveryMillis ?: discoveryLatency,
                    note = "Encontrada '${session.serviceName}' en ${session.host}:${session.port}",
                )
                publish()
                // Only a find while no link exists opens one; finds while connected just refresh
                // the discovered list.
                if (transport == null) connect(session)
            }

            override fun onLost(serviceName: String) {
                status = status.copy(
                    discovered = browser.discovered,
                    note = "Desaparecida '$serviceName'",
                )
                publish()
            }

            override fun onFailed(reason: String) {
                status = status.copy(connection = ConnectionState.DISCONNECTED, note = reason)
                publish()
            }
        })
        // Started after the browser, so the first beat already sees the DISCOVERING status.
        startHeartbeatLoop()
    }

    /** Conecta a una sesión concreta (la reconexión también pasa por aquí). */
    fun connect(session: DiscoveredSession) {
        // The status goes to RECONNECTING even for a first connection, because this path also
        // serves reconnects.
        connectStartedMillis = clock.nowMillis()
        status = status.copy(
            connection = ConnectionState.RECONNECTING,
            sessionLabel = session.serviceName,
            peer = "${session.host}:${session.port}",
            note = "Conectando a ${session.host}:${session.port}",
        )
        publish()
        try {
            // A throw from construction or from startReading lands in the catch, which leaves
            // transport null so the heartbeat can retry.
            val newTransport = TcpLanTransport(session.host, session.port)
            newTransport.startReading(transportListener())
            // Assigned only after reading has started, so a failed start never leaves a half-built
            // transport in the field.
            transport = newTransport
            lastActivityMillis = clock.nowMillis()
            // Started at 2000 ms and connected at 2040 ms gives connectMillis 40.
            status = status.copy(
                connection = ConnectionState.CONNECTED,
                note = "Conectado; enviando saludo",
                connectMillis = connectStartedMillis?.let { clock.nowMillis() - it },
            )
            publish()
            // Sent after CONNECTED is published; a write failure here is handled by safeSend, not
            // by the catch below.
            sendHello(newTransport)
        } catch (error: Throwable) {
            transport = null
            status = status.copy(
                connection = ConnectionState.DISCONNECTED,
                note = "No se pudo conectar: ${error::class.simpleName}: ${error.message}",
            )
            publish()
        }
    }

    /**
     * The hello always carries seq 0 and the constructor epoch.
     */
    private fun sendHello(tcp: LanTransport) {
        safeSend(
            tcp,
            LanCodec.encodeHello(
                messageId = newId(),
                deviceId = deviceId,
                sessionEpoch = epoch,
                seq = 0L,
                role = LanRole.PARTICIPANT,
                label = deviceLabel,
            ),
            LanMessageType.HELLO,
        )
    }

    private fun transportListener(): LanTransportListener =
        object : LanTransportListener {
            override fun onMessage(text: String) {
                // Any text counts as activity before decoding, so even rejected messages keep the
                // link alive for the heartbeat.
                lastActivityMillis = clock.nowMillis()
                handleIncoming(text)
            }

            override fun onClosed(reason: String) {
                // Clearing transport lets the next beat see the link as down and start
                // reconnection.
                transport = null
                status = status.copy(
                    connection = ConnectionState.DISCONNECTED,
                    note = "Enlace cerrado ($reason). La musica sigue: el reloj es local.",
                )
                publish()
            }
        }

    private fun handleIncoming(text: String) {
        val message = when (val decoded = LanCodec.decode(text)) {
            is LanDecodeResult.Rejected -> {
                // A message that fails to decode is counted and noted, and never reaches the
                // session machine.
                counters.rejected++
                status = status.copy(counters = counters, note = "Mensaje rechazado: ${decoded.reason}")
                publish()
                return
            }
            is LanDecodeResult.Decoded -> decoded.message
        }
        // Counted by message type before the session decides whether to accept it.
        counters.countReceived(message.envelope.messageType)
        val outcome = participant.onMessage(message)
        when (outcome) {
            is SessionOutcome.Rejected -> {
                // Each session outcome has its own counter: rejections go to unknownIgnored,
                // ignored messages to duplicatesIgnored.
                counters.unknownIgnored++
                status = status.copy(counters = counters, note = "Ignorado: ${outcome.reason}")
                publish()
            }
            is SessionOutcome.Ignored -> {
                counters.duplicatesIgnored++
                status = status.copy(counters = counters, note = outcome.reason)
                publish()
            }
            is SessionOutcome.EpochChanged -> {
                status = status.copy(epoch = outcome.to, counters = counters, note = "El maestro anuncia otra sesion (epoca ${outcome.to})")
                publish()
            }
            is SessionOutcome.Handled -> {
                // Effects run in order; apply only edits the status, so this single publish covers
                // them all and only the last effect's note survives.
                outcome.effects.forEach { apply(it) }
                status = status.copy(counters = counters)
                publish()
            }
        }
    }

    private fun apply(effect: SessionEffect) {
        when (effect) {
            is SessionEffect.ApplySnapshot -> {
                // A null result means the snapshot body cannot be turned into a position, and the
                // target is left untouched.
                val execution = effect.snapshot.toExecution(participant.epoch, effect.seq)
                if (execution == null) {
                    counters.rejected++
                    status = status.copy(counters = counters, note = "Estado no aplicable (cuerpo incoherente)")
                    return
                }
                target.applyPosition(execution)
                status = status.copy(counters = counters, note = "Posicion aplicada: ${execution.summary}")
            }
            is SessionEffect.ApplyCommand -> {
                val session = effect.command.toSession()
                if (session == null) {
                    counters.rejected++
                    status = status.copy(counters = counters, note = "Orden no aplicable")
                    return
                }
                // The target may refuse an order; only accepted ones increase appliedCommands, but
                // both cases leave a note.
                val applied = target.applyCommand(session)
                if (applied) counters.appliedCommands++
                status = status.copy(
                    counters = counters,
                    note = if (applied) "Orden aplicada: ${effect.command.kind}" else "Orden no aplicada: ${effect.command.kind}",
                )
            }
            is SessionEffect.Reply -> {
                // Replies use messagesSeen as their seq; reply types other than ACK and ERROR
                // return without sending anything.
                val payload = when (effect.type) {
                    LanMessageType.ACK -> LanCodec.encodeAck(
                        messageId = newId(),
                        deviceId = deviceId,
                        sessionEpoch = participant.epoch,
                        seq = participant.messagesSeen,
                        ackedMessageId = effect.ackedMessageId.orEmpty(),
                        accepted = effect.accepted,
                        note = effect.note,
                    )
                    LanMessageType.ERROR -> LanCodec.encodeError(
                        messageId = newId(),
                        deviceId = deviceId,
                        sessionEpoch = participant.epoch,
                        seq = participant.messagesSeen,
                        code = effect.errorCode ?: "MALFORMED_PAYLOAD",
                        detail = effect.note,
                    )
                    else -> return
                }
                // If the link dropped while effects were running, the reply is discarded.
                transport?.let { safeSend(it, payload, effect.type) }
            }
            is SessionEffect.Record -> {
                status = status.copy(note = effect.text)
            }
            is SessionEffect.Nothing -> Unit
        }
    }

    // ---- Vigilancia ----

    private fun startHeartbeatLoop() {
        // Daemon thread, so it never keeps the process alive; it exits within one sleep after stop
        // clears running.
        thread(isDaemon = true, name = "oby-lan-part-beat") {
            while (running.get()) {
                // runCatching keeps an exception in one beat from ending the loop.
                runCatching { beat() }
                Thread.sleep(250)
            }
        }
    }

    private fun beat() {
        val now = clock.nowMillis()
        val silence = now - lastActivityMillis
        val linkUp = transport != null
        val state = policy.stateFor(silence, linkUp)
        // With the last message at 10000 ms and now at 10000 plus disconnectedAfterMillis, silence
        // equals the threshold and the link is closed; reconnection waits for the next beat.
        if (linkUp && silence >= policy.disconnectedAfterMillis) {
            runCatching { transport?.close() }
            transport = null
            status = status.copy(
                connection = ConnectionState.DISCONNECTED,
                counters = counters,
                note = "Sin noticias del maestro durante $silence ms. La musica sigue sonando.",
            )
            publish()
            return
        }
        // Reconnection is tried only when there is no link and the policy calls the silence
        // DISCONNECTED.
        if (!linkUp && state == ConnectionState.DISCONNECTED) {
            if (reconnectionEnabled) {
                tryReconnect()
            } else {
                // Checked so the disabled case publishes the disconnect once instead of on every
                // beat.
                if (status.connection != ConnectionState.DISCONNECTED) {
                    transition(ConnectionState.DISCONNECTED, "Enlace perdido; la reconexion esta desactivada en este experimento. La musica sigue sonando.", counters)
                }
            }
        } else {
            // Otherwise the policy's state is published on every beat, about four times a second.
            status = status.copy(connection = state, counters = counters)
            publish()
        }
    }

    private fun tryReconnect() {
        // Takes the first discovered session; after a failed connect it is retried on each
        // following beat while the list is not empty.
        val session = browser.discovered.firstOrNull()
        if (session != null) {
            counters.reconnections++
            reconnectTo(session)
            return
        }
        // Restarts the browser only once per reconnect phase; the recovery listener never
        // connects, so a later beat picks up the new entry from browser.discovered.
        if (status.connection != ConnectionState.RECONNECTING) {
            // Re-inicia la búsqueda para captar anuncios nuevos en la misma sesión.
            transition(ConnectionState.RECONNECTING, "Reintentando: buscando la sesion de nuevo", counters)
            browser.stop()
            browser.start(recoveryListener())
        }
    }

    private fun reconnectTo(session: DiscoveredSession) {
        transition(ConnectionState.RECONNECTING, "Reconectando a ${session.host}:${session.port}", counters)
        connect(session)
    }

    private fun recoveryListener(): SessionDiscoveryListener =
        object : SessionDiscoveryListener {
            override fun onFound(session: DiscoveredSession) {
                status = status.copy(discovered = browser.discovered, note = "Sesion encontrada de nuevo")
                publish()
            }

            override fun onLost(serviceName: String) {
                status = status.copy(discovered = browser.discovered, note = "Sesion perdida: $serviceName")
                publish()
            }

            override fun onFailed(reason: String) {
                status = status.copy(note = reason)
                publish()
            }
        }

    fun stop() {
        // Only a running session stops; closing errors are swallowed so the status still reaches
        // IDLE.
        if (!running.compareAndSet(true, false)) return
        browser.stop()
        runCatching { transport?.close() }
        transport = null
        status = status.copy(connection = ConnectionState.IDLE, note = "Sesion cerrada")
        publish()
    }

    /** ¿Hay un enlace abierto? Útil para experimentos. */
    fun isLinkOpen(): Boolean = transport != null

    /**
     * On a write failure the status is set to DISCONNECTED, but transport stays assigned, so later
     * beats recompute the connection from silence.
     */
    private fun safeSend(tcp: LanTransport, text: String, type: LanMessageType) {
        try {
            tcp.send(text)
            counters.countSent(type.name)
        } catch (error: Throwable) {
            counters.rejected++
            status = status.copy(
                connection = ConnectionState.DISCONNECTED,
                counters = counters,
                note = "No se pudo escribir: ${error.message}",
            )
            publish()
        }
    }

    /**
     * Replaces connection, counters and note together and publishes once.
     */
    private fun transition(state: ConnectionState, message: String, counters: SessionCounters = this.counters) {
        status = status.copy(connection = state, counters = counters, note = message)
        publish()
    }

    private fun publish() {
        onStatusChanged?.invoke(status)
    }

    /**
     * Random UUID string, so every outgoing message gets a fresh id.
     */
    private fun newId(): String = UUID.randomUUID().toString()
}
