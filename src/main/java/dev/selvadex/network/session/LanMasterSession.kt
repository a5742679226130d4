package dev.selvadex.network.session

import android.util.Log
import dev.selvadex.application.live.ExecutionCommandTarget
import dev.selvadex.application.live.ExecutionSnapshot
import dev.selvadex.application.live.SessionCommand
import dev.selvadex.domain.identity.SessionEpoch
import dev.selvadex.network.discovery.NsdSessionAdvertiser
import dev.selvadex.network.protocol.ConnectionState
import dev.selvadex.network.protocol.HeartbeatPolicy
import dev.selvadex.network.protocol.LanCodec
import dev.selvadex.network.protocol.LanDecodeResult
import dev.selvadex.network.protocol.LanMessage
import dev.selvadex.network.protocol.LanMessageType
import dev.selvadex.network.protocol.LanRole
import dev.selvadex.network.protocol.MasterSession
import dev.selvadex.network.protocol.SessionCounters
import dev.selvadex.network.protocol.toWire
import dev.selvadex.network.transport.LanTransport
import dev.selvadex.network.transport.LanTransportListener
import dev.selvadex.network.transport.TcpLanServer
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.concurrent.thread

/**
 * Sesión LAN del maestro con propagación de estado.
 *
 * Une el servidor TCP ([TcpLanServer]), el anuncio NSD
 * ([NsdSessionAdvertiser]), la máquina de latido ([MasterSession]) y el
 * códec ([LanCodec]). Encima añade:
 *  - **propagación de estado**: captura la instantánea del
 *    [ExecutionCommandTarget] y la emite por todas las conexiones; quien
 *    entra tarde recibe la instantánea completa al saludar;
 *  - **propagación de una orden** a todos;
 *  - **gestión de huecos**: rechaza lo que el códec no acepta, ignora
 *    desconocidos y agrega la salud de los participantes con el reloj del
 *    maestro;
 *  - un tick periódico que emite los latidos.
 *
 * El hilo del latido vive en local y se cierra limpio con [stop].
 */
class LanMasterSession(
    private val advertiser: NsdSessionAdvertiser,
    private val deviceId: String,
    private val deviceLabel: String,
    private val target: ExecutionCommandTarget,
    private val policy: HeartbeatPolicy = HeartbeatPolicy(),
    private val clock: LivenessClock = LivenessClock.SYSTEM,
    private val epoch: Long = 1L,
) {

    private val master = MasterSession(deviceId, epoch, policy)
    private val counters = SessionCounters()
    /**
     * Keyed by the deviceId from the hello, while pendingTransports is keyed by the remote
     * address. onClosed therefore finds the participant by link identity.
     */
    private val connections = ConcurrentHashMap<String, LanTransport>() // participante -> enlace
    private val pendingTransports = ConcurrentHashMap<String, LanTransport>() // remoto sin hello
    private var server: TcpLanServer? = null
    private val started = AtomicBoolean(false)

    /** Último estado publicado. */
    @Volatile
    var status: LanStatus = LanStatus(role = LanRole.MASTER, epoch = epoch)
        private set

    /** Callback opcional para avisar cambios de estado. */
    var onStatusChanged: ((LanStatus) -> Unit)? = null

    /**
     * Sube el [TcpLanServer], publica el puerto por NSD y empieza a latir.
     * [permissionReport] se conserva en el estado. Devuelve false si ya
     * estaba en marcha.
     */
    fun start(permissionReport: String = ""): Boolean {
        // Only the first caller passes. A second start() returns false without opening another
        // server.
        if (!started.compareAndSet(false, true)) return false
        lastOutgoingMillis = clock.nowMillis()
        val tcp = TcpLanServer(
            listenerFactory = { remote, transport -> connectionListener(remote, transport) },
        )
        // tick the port that was actually bound, so it can be announced by NSD before the
        // heartbeat starts. Assign server before anything reads port.
        val boundPort = tcp.start()
        server = tcp
        val announced = advertiser.start(port = boundPort, label = deviceLabel)
        status = status.copy(
            connection = ConnectionState.DISCOVERING,
            sessionLabel = advertiser.registeredName ?: "SelvaDex Session",
            permissionReport = permissionReport,
            note = if (announced) {
                "Anunciando 'SelvaDex Session' en el puerto $boundPort"
            } else {
                "Sin anuncio (${advertiser.lastFailure}). La sesion no se podra descubrir; " +
                    "se puede conectar escribiendo la direccion."
            },
        )
        publish()
        startHeartbeatLoop()
        return true
    }

    private fun startHeartbeatLoop() {
        thread(isDaemon = true, name = "oby-lan-master-beat") {
            while (started.get()) {
                // runCatching keeps one failed tick from ending the thread. The loop stops within
                // about one TICK_MILLIS after stop() clears started.
                runCatching { beat() }
                Thread.sleep(TICK_MILLIS)
            }
        }
    }

    /** Un tick de vida: latido si toca + agregado de salud. */
    private fun beat() {
        val now = clock.nowMillis()
        // Copy the keys first, because sendTo removes a participant from connections when its
        // write fails, and that would break a live iteration.
        val participants = connections.keys.toList()
        // The due check runs only when someone is listening. recordHeartbeat runs after the sends,
        // so the next interval counts from this tick.
        if (participants.isNotEmpty() && master.heartbeatDue(now)) {
            val payload = LanCodec.encodeHeartbeat(
                messageId = newId(),
                deviceId = deviceId,
                sessionEpoch = master.epoch,
                seq = master.nextSequence(),
            )
            for (participantId in participants) {
                sendTo(participantId, payload, LanMessageType.HEARTBEAT)
            }
            master.recordHeartbeat(now)
            heartbeatsSent++
        }
        // lastDiagParticipants starts at -1, so the first tick always logs. After that it logs
        // every 10 s or when the number of participants changes.
        if (now - lastDiagHeartbeatMillis >= DIAG_EVERY_MILLIS || connections.size != lastDiagParticipants) {
            lastDiagHeartbeatMillis = now
            lastDiagParticipants = connections.size
            Log.i(
                "ObySession",
                "DIAG DIRECTOR_LATIDO musicos=${connections.size} " +
                    "pendientes=${pendingTransports.size} latidosEnviados=$heartbeatsSent",
            )
        }
        // The state with the lowest ordinal counts as the worst, so the declaration order of
        // ConnectionState decides this. It is null when the master tracks no participants.
        val worst = master.participantStates(now).values.minByOrNull { it.ordinal }
        status = status.copy(
            connection = when {
                // With no links the state is DISCOVERING, even if the master still reports
                // participant states.
                connections.isEmpty() -> ConnectionState.DISCOVERING
                worst != null -> worst
                else -> ConnectionState.CONNECTED
            },
            participants = master.participantCount,
            counters = counters,
        )
        publish()
    }

    /** Latidos enviados. */
    var heartbeatsSent: Long = 0
        private set

    /** Última instantánea anunciada. */
    var lastAnnounced: ExecutionSnapshot? = null
        private set

    private var lastDiagHeartbeatMillis = 0L
    private var lastDiagParticipants = -1
    /**
     * 10_000 ms is one diagnostic log line every 10 s while nothing changes.
     */
    private val DIAG_EVERY_MILLIS = 10_000L

    private var lastOutgoingMillis = 0L

    /**
     * Captura el estado del [target] y lo emite por TODAS las conexiones.
     * Incrementa el `seq` de estado de la sesión. Cada participante recibe
     * una instantánea completa, así que un late-join se pone al día solo.
     * Sin conexiones, se omite sin fallar.
     */
    fun broadcastState(note: String = ""): Boolean {
        // This skips without capturing, so the state seq does not advance while nobody is
        // connected.
        if (connections.isEmpty()) {
            status = status.copy(note = "Sin participantes a los que anunciar")
            publish()
            return false
        }
        // The state seq is used up even if no send succeeds later.
        val stateSeq = master.nextStateSeq()
        val snapshot = target.capture(SessionEpoch(master.epoch), stateSeq)
        lastAnnounced = snapshot
        val json = LanCodec.encodeSnapshot(
            messageId = newId(),
            deviceId = deviceId,
            sessionEpoch = master.epoch,
            seq = stateSeq,
            snapshot = snapshot.toWire(),
        )
        var sent = 0
        // Iterate over a copy, because a failed write in sendTo removes the entry from
        // connections.
        for (participantId in connections.keys.toList()) {
            if (sendTo(participantId, json, LanMessageType.STATE)) sent++
        }
        status = status.copy(
            counters = counters,
            note = note.ifBlank {
                "Estado anunciado (seq $stateSeq) a $sent participante(s)"
            },
        )
        publish()
        // True only if at least one participant accepted the write.
        return sent > 0
    }

    /**
     * Propaga UNA orden de transporte a todos los participantes. Devuelve
     * cuántos recibieron.
     */
    fun propagate(command: SessionCommand): Int {
        // This uses the shared message sequence, which heartbeats and errors also advance. The
        // state sequence from nextStateSeq is separate.
        val seq = master.nextSequence()
        val json = LanCodec.encodeCommand(
            messageId = newId(),
            deviceId = deviceId,
            sessionEpoch = master.epoch,
            seq = seq,
            command = command.toWire(),
        )
        var sent = 0
        // Iterate over a copy, because a failed write in sendTo removes the entry from
        // connections.
        for (participantId in connections.keys.toList()) {
            if (sendTo(participantId, json, LanMessageType.COMMAND)) sent++
        }
        status = status.copy(
            counters = counters,
            note = "Orden propagada a $sent participante(s)",
        )
        publish()
        return sent
    }

    /**
     * Corta todos los enlaces, pendientes y con participantes, y los da de
     * baja. Quien vuelva a saludar con un `hello` recibe una instantánea.
     */
    fun dropLinks(reason: String = "desconexion provocada") {
        for (transport in pendingTransports.values) runCatching { transport.close() }
        pendingTransports.clear()
        for (transport in connections.values) runCatching { transport.close() }
        connections.clear()
        // Unregister every participant the master knows, not only those that had a link.
        for (participantId in master.participantIds) {
            master.unregister(participantId)
        }
        status = status.copy(
            connection = ConnectionState.DISCONNECTED,
            participants = 0,
            note = "Enlaces cerrados: $reason",
            counters = counters,
        )
        publish()
    }

    private fun connectionListener(remote: String, transport: LanTransport) =
        object : LanTransportListener {
            override fun onMessage(text: String) {
                // Hasta que llegue el hello no se conoce al participante; el
                // enlace queda como pendiente.
                if (connections.values.none { it === transport }) registerTransport(remote, transport)
                handleIncoming(remote, transport, text)
            }

            override fun onClosed(reason: String) {
                pendingTransports.remove(remote)
                // Match by reference, because connections is keyed by deviceId and the listener
                // only knows the remote address.
                connections.entries.firstOrNull { it.value === transport }?.let {
                    connections.remove(it.key)
                    master.unregister(it.key)
                }
                status = status.copy(
                    connection = if (connections.isEmpty()) {
                        // Go to DISCONNECTED only when the last link is gone. Otherwise keep the
                        // current state.
                        ConnectionState.DISCONNECTED
                    } else {
                        status.connection
                    },
                    participants = master.participantCount,
                    note = "Enlace cerrado con $remote ($reason)",
                    counters = counters,
                )
                publish()
            }
        }

    private fun handleIncoming(remote: String, transport: LanTransport, text: String) {
        val decoded = LanCodec.decode(text)
        if (decoded is LanDecodeResult.Rejected) {
            counters.rejected++
            status = status.copy(
                note = "Mensaje rechazado: ${decoded.reason}",
                counters = counters,
            )
            publish()
            return
        }
        // This is safe only while Decoded and Rejected are the only results. The Rejected case has
        // already returned.
        val message = (decoded as LanDecodeResult.Decoded).message
        counters.countReceived(message.envelope.messageType)

        when (message) {
            is LanMessage.Hello -> {
                // A blank label falls back to the deviceId.
                val label = message.body.label.ifBlank { message.envelope.deviceId }
                master.register(message.envelope.deviceId, label, clock.nowMillis())
                // A repeated hello with the same deviceId replaces the stored link and closes the
                // previous one. The broadcast that follows goes to every participant, not only the newcomer.
                val previous = connections.put(message.envelope.deviceId, transport)
                if (previous != null && previous !== transport) runCatching { previous.close() }
                pendingTransports.remove(remote)
                status = status.copy(
                    connection = ConnectionState.CONNECTED,
                    peer = remote,
                    participants = master.participantCount,
                    note = "Participante '$label' conectado desde $remote",
                    counters = counters,
                )
                publish()
                // Entrada sobre la marcha: instantánea inmediata.
                broadcastState("Estado enviado a '$label' al conectar")
            }
            is LanMessage.Ack -> {
                // Refresh liveness before recording the acknowledged seq.
                master.touch(message.envelope.deviceId, clock.nowMillis())
                master.recordAck(message.envelope.deviceId, message.envelope.seq)
                status = status.copy(connection = ConnectionState.CONNECTED, counters = counters)
                publish()
            }
            is LanMessage.Heartbeat -> {
                master.touch(message.envelope.deviceId, clock.nowMillis())
                status = status.copy(connection = ConnectionState.CONNECTED, counters = counters)
                publish()
            }
            // El maestro dirige: un participante no propone estado ni órdenes.
            is LanMessage.State -> {
                // This message was already counted as received above, so it counts twice: as
                // received and as rejected.
                counters.rejected++
                sendErrorTo(
                    message.envelope.deviceId,
                    "SOLO_MAESTRO",
                    "El estado lo anuncia el maestro; un participante no lo propone",
                )
            }
            is LanMessage.Command -> {
                counters.rejected++
                sendErrorTo(
                    message.envelope.deviceId,
                    "SOLO_MAESTRO",
                    "Un participante no manda ordenes en esta version",
                )
            }
            is LanMessage.Error -> {
                status = status.copy(
                    note = "Error del participante ${message.body.code}: ${message.body.detail}",
                    counters = counters,
                )
                publish()
            }
            is LanMessage.Unknown -> {
                // Lo desconocido NO rompe la sesión.
                counters.unknownIgnored++
                status = status.copy(
                    note = "Mensaje desconocido ignorado: ${message.reason}",
                    counters = counters,
                )
                publish()
            }
            is LanMessage.ClockPing, is LanMessage.ClockPong -> {
                counters.unknownIgnored++
                status = status.copy(
                    note = "Mensaje de reloj ignorado en la sesión técnica (${message.envelope.messageType})",
                    counters = counters,
                )
                publish()
            }
            is LanMessage.Session -> {
                counters.unknownIgnored++
                status = status.copy(
                    note = "Mensaje de sesión (${message.envelope.messageType}) sin atender aquí",
                    counters = counters,
                )
                publish()
            }
        }
    }

    /** Guarda el enlace de un emisor todavía sin identificar (antes del hello). */
    private fun registerTransport(remote: String, transport: LanTransport) {
        pendingTransports[remote] = transport
    }

    private fun sendTo(
        participantId: String,
        payload: String,
        type: LanMessageType,
    ): Boolean {
        // An unknown participant returns false without touching the counters.
        val transport = connections[participantId] ?: return false
        return try {
            transport.send(payload)
            counters.countSent(type.name)
            lastOutgoingMillis = clock.nowMillis()
            true
        } catch (error: Throwable) {
            // A failed write drops the participant from connections and from the master. The
            // session goes to DISCONNECTED only when no other link remains.
            counters.rejected++
            connections.remove(participantId)
            master.unregister(participantId)
            status = status.copy(
                connection = if (connections.isEmpty()) ConnectionState.DISCONNECTED else status.connection,
                note = "No se pudo escribir a $participantId: ${error.message}",
                counters = counters,
            )
            publish()
            false
        }
    }

    private fun sendErrorTo(participantId: String, code: String, detail: String) {
        val payload = LanCodec.encodeError(
            messageId = newId(),
            deviceId = deviceId,
            sessionEpoch = master.epoch,
            seq = master.nextSequence(),
            code = code,
            detail = detail,
        )
        // The error reaches the sender only if its deviceId is already in connections. A sender
        // that never said hello gets nothing back.
        sendTo(participantId, payload, LanMessageType.ERROR)
    }

    fun stop() {
        // stop() can be called more than once. Clearing started also ends the heartbeat loop.
        if (!started.compareAndSet(true, false)) return
        // Stop advertising first, so no new peer discovers a session that is closing.
        advertiser.stop()
        for (transport in connections.values) runCatching { transport.close() }
        for (transport in pendingTransports.values) runCatching { transport.close() }
        connections.clear()
        pendingTransports.clear()
        for (participantId in master.participantIds) {
            master.unregister(participantId)
        }
        server?.close()
        server = null
        status = status.copy(
            connection = ConnectionState.IDLE,
            participants = 0,
            note = "Sesion cerrada",
        )
        publish()
    }

    private fun publish() {
        // The callback runs on whichever thread changed the status, including the heartbeat
        // thread.
        onStatusChanged?.invoke(status)
    }

    /** Puerto real tomado por el servidor (0 si no hay servidor). */
    val port: Int
        get() = server?.port ?: 0

    /**
     * Every outgoing message gets a fresh random UUID as its messageId.
     */
    private fun newId(): String = UUID.randomUUID().toString()

    companion object {
        /** Resolución del tick de vida. */
        const val TICK_MILLIS = 250L
    }
}
