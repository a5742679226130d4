package dev.selvadex.network.session

import android.util.Log

import dev.selvadex.application.live.ExecutionCommandTarget
import dev.selvadex.application.live.SessionCommand
import dev.selvadex.application.session.SessionRepertoire
import dev.selvadex.network.discovery.NsdSessionAdvertiser
import dev.selvadex.network.protocol.ConnectionState
import dev.selvadex.network.protocol.HeartbeatPolicy
import dev.selvadex.network.protocol.LanCodec
import dev.selvadex.network.protocol.LanDecodeResult
import dev.selvadex.network.protocol.LanMessage
import dev.selvadex.network.protocol.LanMessageType
import dev.selvadex.network.protocol.SessionCodec
import dev.selvadex.network.protocol.SessionDecodeResult
import dev.selvadex.network.protocol.SessionMessage
import dev.selvadex.network.protocol.WireClockPing
import dev.selvadex.network.protocol.WireClockPong
import dev.selvadex.network.protocol.WireJoinAccepted
import dev.selvadex.network.protocol.WireJoinRequest
import dev.selvadex.network.protocol.WireSessionContext
import dev.selvadex.network.protocol.WireSessionEnd
import dev.selvadex.network.protocol.WireSessionInfo
import dev.selvadex.network.protocol.WireSessionRole
import dev.selvadex.network.protocol.toWire
import dev.selvadex.network.transport.LanTransport
import dev.selvadex.network.transport.LanTransportListener
import dev.selvadex.network.transport.TcpLanServer

/**
 * Sesión LAN del director: anuncia el servicio por NSD, acepta enlaces TLS,
 * admite a los dispositivos con contraseña y aprobación explícita, y propaga
 * estado y órdenes a los participantes listos.
 *
 * Las entradas públicas que envían (`broadcastState`, `propagate`, `approve`,
 * `reject`, `revoke`, `regeneratePassword`) derivan el trabajo a un hilo aparte
 * mediante [offMain] cuando se llaman desde el hilo principal.
 */
class SessionMasterSession(
    private val advertiser: NsdSessionAdvertiser,
    /** Identidad de red del director. */
    private val deviceId: String,
    private val deviceLabel: String,
    private val repertoire: SessionRepertoire,
    private val target: ExecutionCommandTarget,
    private val eventTitle: String,
    private val itemCount: Int,
    /** Contraseña fija de la sesión. Si va vacía se genera una aleatoria al arrancar. */
    private val sessionPassword: String = "",
    private val policy: HeartbeatPolicy = HeartbeatPolicy(),
    private val clock: LivenessClock = LivenessClock.SYSTEM,
    /** Reloj monótono en nanosegundos para la planificación y las sondas de reloj. */
    private val nanos: () -> Long = System::nanoTime,
) {
    private val machine = SessionMasterMachine(
        sessionId = repertoire.sessionId.value,
        eventId = repertoire.eventId.value,
        epoch = repertoire.epoch.value,
        repertoireHash = repertoire.contentHash,
        directorDeviceId = deviceId,
        directorName = deviceLabel,
        eventTitle = eventTitle,
        itemCount = itemCount,
        repertoireBytes = repertoire.sizeBytes,
    )

    private val counters = SessionCounters()
    /**
     * Approved musicians only, keyed by device id. The map is synchronized per call, but any
     * iteration must hold its lock.
     */
    private val connections = java.util.Collections.synchronizedMap(mutableMapOf<String, LanTransport>())

    /**
     * Enlaces entrantes por dirección remota, se hayan aprobado o no; solo se usan
     * para cerrarlos. Comandos, estado y repertorio salen únicamente por [connections].
     */
    private val pendingTransports = java.util.Collections.synchronizedMap(mutableMapOf<String, LanTransport>())
    /**
     * Tracks consecutive write failures per device for `sendTo`.
     */
    private val politicaDeEscritura = WriteFailurePolicy()
    private var server: TcpLanServer? = null

    // Canal seguro de la sesión: identidad efímera y contexto TLS; solo viven en memoria.
    @Volatile
    private var sessionIdentity: dev.selvadex.network.security.EphemeralIdentity? = null

    @Volatile
    private var tlsContext: javax.net.ssl.SSLContext? = null

    // Ventana de admisión: contraseña, PIN cifrado y caducidad de la sesión, solo en memoria.
    private val admission = dev.selvadex.network.security.AdmissionLedger()

    @Volatile
    private var sessionPassphrase: dev.selvadex.network.security.SessionPassphrase? = null

    @Volatile
    private var sessionPasswordDisplay: String = ""

    @Volatile
    private var sessionPinBlob: String = ""

    @Volatile
    private var sessionExpiresAtWallMillis: Long = 0L

    /**
     * Los parámetros para anunciar esta sesión por LAN: la sal pública y el PIN
     * cifrado por el prefijo del fingerprint. Vacío si no hay sesión activa.
     */
    fun publicAdmissionTxt(): Map<String, String> {
        // Empty until `start` and again after `stop`, because the passphrase is null then.
        val passphrase = sessionPassphrase ?: return emptyMap()
        return mapOf(
            "salt" to passphrase.saltHex,
            "pin" to sessionPinBlob,
        )
    }

    // Aprobación explícita y relación con conexiones.
    private val pendingLinks = java.util.Collections.synchronizedMap(HashMap<String, PendingJoinLink>())
    /**
     * Device id to the fingerprint enrolled at approval or reconnect. Removed on close, revoke and
     * `dropLinks`.
     */
    private val fingerprintByDevice = java.util.Collections.synchronizedMap(HashMap<String, String>())
    /**
     * Device id to its grant. Cleared only by `revoke` and `stopped`.
     */
    private val grantByDevice = java.util.Collections.synchronizedMap(HashMap<String, String>())
    /**
     * Device id to the fingerprint it was approved with. Kept across link closes and `dropLinks`;
     * cleared only by `revoke` and `stopped`.
     */
    private val approvedFingerprintByDevice = java.util.Collections.synchronizedMap(HashMap<String, String>())
    /**
     * Fingerprint to the link currently used by that identity, whether pending or approved.
     */
    private val linkByFingerprint = java.util.Collections.synchronizedMap(HashMap<String, LanTransport>())

    /**
     * Always replaced as a whole via `copy`; it is never modified in place.
     */
    @Volatile
    var status: SessionStatus = SessionStatus(role = WireSessionRole.DIRECTOR)
        private set

    /** La última observación detallada ("se rechazó X porque…", "Y se desconectó"). */
    @Volatile
    var lastDiagnostic: String = ""
        private set

    // Las copias se hacen DENTRO del candado del mapa sincronizado: iterarlo fuera
    // de él compite con escrituras concurrentes.
    private fun musicosConectados(): List<String> = synchronized(connections) { connections.keys.toList() }

    private fun enlacesDeMusicos(): List<LanTransport> = synchronized(connections) { connections.values.toList() }

    private fun enlacesPendientes(): List<LanTransport> =
        synchronized(pendingTransports) { pendingTransports.values.toList() }

    /** El músico aprobado que usa este enlace, o `null` si no es de ninguno. */
    private fun musicoDeEnlace(transport: LanTransport): String? =
        synchronized(connections) { connections.entries.firstOrNull { it.value === transport }?.key }

    /**
     * Also resets every device's write-failure streak, so a reconnecting musician starts from
     * zero.
     */
    private fun olvidarMusicos() {
        synchronized(connections) { connections.clear() }
        politicaDeEscritura.olvidarTodos()
    }

    /**
     * Forgets the device's write-failure streak along with its link.
     */
    private fun olvidarMusico(deviceId: String) {
        synchronized(connections) { connections.remove(deviceId) }
        politicaDeEscritura.olvidar(deviceId)
    }

    private fun olvidarEnlacesPendientes() {
        synchronized(pendingTransports) { pendingTransports.clear() }
    }

    // Identidad del par en el canal seguro; `null` si el enlace no la tiene.
    private fun fingerprintOf(transport: LanTransport): String? = transport.peerIdentity

    private fun isApprovedLink(deviceId: String, transport: LanTransport): Boolean {
        val enrolled = fingerprintByDevice[deviceId] ?: return false
        val current = fingerprintOf(transport) ?: return false
        // Fails when either side has no fingerprint. Comparison ignores case.
        return current.equals(enrolled, ignoreCase = true)
    }

    /**
     * Returns "" when there is no session material or the password has expired. That empty value
     * is what the status then shows.
     */
    private fun currentSessionPassword(nowMillis: Long): String {
        if (sessionPassphrase == null) return ""
        if (nowMillis >= sessionExpiresAtWallMillis) return ""
        return sessionPasswordDisplay
    }

    /**
     * Invoked from whatever thread publishes: the heartbeat thread, network callbacks or `offMain`
     * threads.
     */
    var onStatusChanged: ((SessionStatus) -> Unit)? = null

    /** Puerto real del servicio; `0` hasta que el servidor arranca. */
    val port: Int get() = server?.port ?: 0

    // Sesión arrancada; también mantiene vivo el bucle de latido.
    private val started = java.util.concurrent.atomic.AtomicBoolean(false)
    private var lastOutgoingMillis: Long = 0L
    private var lastStateSeq: Long = 0L

    /** Anuncia el servicio y arranca el servidor de red. */
    fun start(permissionReport: String = ""): Boolean {
        // A second `start` without a `stop` returns false and leaves the running session
        // untouched.
        if (!started.compareAndSet(false, true)) return false
        lastOutgoingMillis = clock.nowMillis()

        // Canal seguro ANTES de aceptar el primer socket: una sesión nueva genera
        // su identidad efímera antes de anunciarse y el servidor se construye desde ella.
        val identity = dev.selvadex.network.security.EphemeralIdentity.generate(
            commonName = "SelvaDex Director",
        )
        val tls = dev.selvadex.network.security.TlsChannel.serverContext(identity)

        // Contraseña de la sesión: la configurada o, si va en blanco, una generada;
        // caduca a las 12 h.
        val enteredPassphrase = sessionPassword
        val resolvedPassword = if (enteredPassphrase.isNotBlank()) enteredPassphrase else {
            dev.selvadex.network.security.SessionPassphrase.generatePassword()
        }
        val passphrase = dev.selvadex.network.security.SessionPassphrase.create(resolvedPassword)
        // The PIN is wrapped with the fingerprint prefix of this session's identity, so it must be
        // rebuilt whenever the passphrase changes.
        val pinBlob = passphrase.wrapPin(identity.fingerprintPrefix)
        // 43_200_000 ms is 12 h (12 × 60 × 60 × 1000). The deadline is wall-clock time, unlike the
        // heartbeat clock.
        val expiresAt = System.currentTimeMillis() + 43_200_000L

        // All secure-channel and admission state is published before the server accepts its first
        // socket. A handshake or join request never sees it half-set.
        sessionIdentity = identity
        tlsContext = tls
        sessionPassphrase = passphrase
        sessionPasswordDisplay = resolvedPassword
        sessionPinBlob = pinBlob
        sessionExpiresAtWallMillis = expiresAt

        // Cada socket aceptado se envuelve en TLS de servidor con el contexto de la sesión.
        val activeServer = TcpLanServer(
            secureWrapper = { socket -> dev.selvadex.network.security.TlsChannel.wrapServer(socket, tls) },
            listenerFactory = { remote, transport -> connectionListener(remote, transport) },
        )
        // Un handshake fallido solo se cuenta y se muestra; no toca a los músicos conectados.
        activeServer.onHandshakeFailure = { reason ->
            admissionRejected("Conexión rechazada sin canal seguro: $reason")
        }
        // The port is only known once the server is listening. The advertisement below uses this
        // real value.
        val port = activeServer.start()
        server = activeServer

        val advertised = advertiser.start(
            port = port,
            label = deviceLabel,
            // El TXT publica la sal y el PIN cifrado.
            extraTxt = mapOf(
                "salt" to passphrase.saltHex,
                "pin" to pinBlob,
            ),
        )

        // The machine is moved to discoverable before the status copy, so `machine.lifecycle` read
        // below already reflects it.
        applyEffects(machine.markDiscoverable())
        status = status.copy(
            lifecycle = machine.lifecycle,
            connection = ConnectionState.DISCOVERING,
            sessionId = repertoire.sessionId.value,
            eventTitle = eventTitle,
            directorName = deviceLabel,
            repertoireHash = repertoire.contentHash,
            peer = "puerto $port",
            sessionPassword = resolvedPassword,
            sessionExpiresAtMillis = expiresAt,
            sessionSecondsLeft = ((expiresAt - System.currentTimeMillis()) / 1_000L).toInt(),
            pending = admission.pendingRequests(),
            repertoireBytes = repertoire.sizeBytes,
            started = true,
            note = if (advertised) {
                "Sesión anunciada como 'SelvaDex Session' · canal cifrado (TLS) · hace falta la contraseña y tu aprobación"
            } else {
                "Sin anuncio (${advertiser.lastFailure}) · canal cifrado; " +
                    "se puede conectar escribiendo la dirección"
            },
        )
        publish()
        startHeartbeatLoop()
        return true
    }

    /** Bucle de latido: caducidad de solicitudes, heartbeats y estado. */
    private fun startHeartbeatLoop() {
        kotlin.concurrent.thread(isDaemon = true, name = "oby-session-master-beat") {
            while (started.get()) {
                // An exception in one tick is swallowed so the loop keeps running. The sleep sets
                // the tick rate of 250 ms.
                runCatching { beat() }
                Thread.sleep(TICK_MILLIS)
            }
        }
    }

    private fun beat() {
        val now = clock.nowMillis()
        val nowWall = System.currentTimeMillis()

        // Las solicitudes caducadas se rechazan con aviso y se cierra su enlace.
        for (expired in admission.expire(nowWall).pending) {
            // Only requests that still have a stored link are notified and closed.
            // `linkByFingerprint` is cleared either way.
            pendingLinks.remove(expired.fingerprint)?.let { link ->
                runCatching {
                    sendReject(link.transport, machine.context(), "La solicitud ha caducado. Vuelve a pedir entrada.")
                }
                runCatching { link.transport.close() }
            }
            linkByFingerprint.remove(expired.fingerprint)
        }

        // Heartbeat: solo si hay a quién y se debe.
        val destinations = musicosConectados()
        // Heartbeats go only when at least one musician is connected and the machine says one is
        // due, so an empty session sends nothing.
        if (destinations.isNotEmpty() && machine.heartbeatDue(now)) {
            val payload = LanCodec.encodeHeartbeat(
                messageId = newId(),
                deviceId = deviceId,
                sessionEpoch = repertoire.epoch.value,
                seq = machine.nextSequence(),
            )
            destinations.forEach { sendTo(it, payload, LanMessageType.HEARTBEAT) }
            machine.recordHeartbeat(now)
            lastOutgoingMillis = now
        }

        // La caducidad de la contraseña y las solicitudes pendientes se reflejan en
        // el estado aunque no se emita ningún heartbeat.
        val session = currentSessionPassword(nowWall)
        // Clamped at 0 so the countdown never goes negative after expiry. Integer division
        // truncates, so 90_900 ms left shows as 90 s.
        val secondsLeft = ((sessionExpiresAtWallMillis - nowWall) / 1_000L).coerceAtLeast(0L).toInt()
        val pendingNow = admission.pendingRequests()
        // Status is published only when something visible changed, not on every 250 ms tick.
        if (pendingNow != status.pending ||
            session != status.sessionPassword ||
            secondsLeft != status.sessionSecondsLeft
        ) {
            status = status.copy(
                pending = pendingNow,
                sessionPassword = session,
                sessionSecondsLeft = secondsLeft,
                counters = counters,
            )
            publish()
        }

        // La conexión del panel sigue al estado real de los enlaces.
        val actual = if (connections.isEmpty()) ConnectionState.DISCOVERING else ConnectionState.CONNECTED
        if (actual != status.connection) {
            status = status.copy(connection = actual, counters = counters)
            publish()
        }
    }

    /**
     * Anuncia el estado de ejecución actual a los participantes listos. Devuelve si
     * salió hacia alguno; desde el hilo principal, si hay alguno listo.
     */
    fun broadcastState(note: String = ""): Boolean {
        if (Thread.currentThread().name == "main") {
            offMain { broadcastStateNow(note) }
            // From the main thread, the return is the number of ready participants at call time,
            // not whether the snapshot was delivered; the send happens later on another thread.
            return machine.participants.any { it.isReady }
        }
        return broadcastStateNow(note)
    }

    private fun broadcastStateNow(note: String): Boolean {
        val targets = machine.participants.filter { it.isReady }.map { it.deviceId.value }
        if (targets.isEmpty()) {
            status = status.copy(note = "Todavía no hay ningún participante listo")
            publish()
            return false
        }
        // Cada anuncio lleva una secuencia nueva.
        lastStateSeq += 1
        // The repertoire epoch doubles as the revision of the captured state.
        val bundle = target.capture(epoch = repertoire.epoch, seq = lastStateSeq)
        val wire = bundle.toWire()
        val payload = LanCodec.encodeSnapshot(
            messageId = newId(),
            deviceId = deviceId,
            sessionEpoch = repertoire.epoch.value,
            seq = lastStateSeq,
            snapshot = wire,
        )
        var acknowledged = 0
        targets.forEach { id ->
            if (sendTo(id, payload, LanMessageType.STATE)) acknowledged++
        }
        status = status.copy(
            note = if (note.isBlank()) {
                "Estado anunciado (seq $lastStateSeq) a $acknowledged dispositivo(s)"
            } else {
                note
            },
            counters = counters,
        )
        publish()
        return acknowledged > 0
    }

    /**
     * Propaga una orden a los participantes listos. Devuelve a cuántos salió;
     * desde el hilo principal, cuántos están listos.
     */
    fun propagate(command: SessionCommand, atMasterNanos: Long = 0L): Int {
        if (Thread.currentThread().name == "main") {
            offMain { propagateNow(command, atMasterNanos) }
            // From the main thread this counts ready participants, not confirmed deliveries.
            return machine.participants.count { it.isReady }
        }
        return propagateNow(command, atMasterNanos)
    }

    private fun propagateNow(command: SessionCommand, atMasterNanos: Long): Int {
        val targets = machine.participants.filter { it.isReady }.map { it.deviceId.value }
        if (targets.isEmpty()) return 0
        val wire = command.toWire(atMasterNanos)
        val payload = LanCodec.encodeCommand(
            messageId = newId(),
            deviceId = deviceId,
            sessionEpoch = repertoire.epoch.value,
            seq = machine.nextSequence(),
            command = wire,
        )
        Log.i(
            "ObySession",
            "DIAG DIRECTOR_PROPAGA hilo=${Thread.currentThread().name} tipo=${command::class.simpleName} " +
                "musicos=${targets.size} esHiloPrincipal=${Thread.currentThread().name == "main"}",
        )
        var confirmed = 0
        targets.forEach { id ->
            if (sendTo(id, payload, LanMessageType.COMMAND)) confirmed++
        }
        // Counted once per propagation, even when no device confirmed.
        counters.commandsPropagated++
        status = status.copy(note = "Orden propagada a $confirmed dispositivo(s)", counters = counters)
        publish()
        return confirmed
    }

    /** Marca la sesión en ejecución. */
    fun markRunning() {
        applyEffects(machine.markRunning())
    }

    /** Instante de arranque planificado: ahora (reloj en nanosegundos) más el anticipo de planificación. */
    fun planInstant(): Long = nanos() + SCHEDULING_LEAD_NANOS

    /** Reenvía el repertorio a todos los participantes. */
    fun broadcastRepertoire(): Int {
        // Unlike state and commands, the repertoire goes to every participant, ready or not.
        val targets = machine.participants.map { it.deviceId.value }
        if (targets.isEmpty()) return 0
        val payload = SessionCodec.encodeJoinAccepted(
            messageId = newId(),
            deviceId = deviceId,
            context = machine.context(),
            accepted = WireJoinAccepted(
                accepted = true,
                info = infoWire(),
                repertoire = repertoire.toWire(),
            ),
        )
        var confirmed = 0
        targets.forEach { id ->
            if (sendTo(id, payload, LanMessageType.JOIN_ACCEPTED)) confirmed++
        }
        status = status.copy(note = "Repertorio reenviado a $confirmed dispositivo(s) · enlaces=${musicosConectados()}", counters = counters)
        publish()
        return confirmed
    }

    /** Marca la sesión en pausa. */
    fun markPaused() {
        applyEffects(machine.markPaused())
    }

    /**
     * Genera una contraseña nueva con otras 12 h de validez y reanuncia el servicio.
     * Devuelve la nueva, `null` si no hay sesión activa, o `""` si se pidió desde el
     * hilo principal (entonces se genera en segundo plano).
     */
    fun regeneratePassword(): String? {
        if (Thread.currentThread().name == "main") {
            offMain { regeneratePasswordNow() }
            return ""
        }
        return regeneratePasswordNow()
    }

    private fun regeneratePasswordNow(): String? {
        val identity = sessionIdentity ?: return null
        val fresh = dev.selvadex.network.security.SessionPassphrase.generatePassword()
        val passphrase = dev.selvadex.network.security.SessionPassphrase.create(fresh)
        // The identity is not regenerated, so the same fingerprint prefix wraps the new PIN.
        val pinBlob = passphrase.wrapPin(identity.fingerprintPrefix)
        // Regenerating restarts the full 12 h from now instead of extending the old deadline.
        val expiresAt = System.currentTimeMillis() + 43_200_000L

        sessionPassphrase = passphrase
        sessionPasswordDisplay = fresh
        sessionPinBlob = pinBlob
        sessionExpiresAtWallMillis = expiresAt

        // Reanuncia para que un cliente recién descubierto recoja el TXT nuevo.
        val port = server?.port ?: 0
        // A port of 0 means no server is running, so there is nothing to re-advertise. Stopping
        // first makes the advertiser publish the new TXT instead of keeping the old one.
        if (port > 0) {
            advertiser.stop()
            advertiser.start(
                port = port,
                label = deviceLabel,
                extraTxt = mapOf(
                    "salt" to passphrase.saltHex,
                    "pin" to pinBlob,
                ),
            )
        }

        val remainingActive = System.currentTimeMillis()
        status = status.copy(
            sessionPassword = fresh,
            sessionExpiresAtMillis = expiresAt,
            sessionSecondsLeft = ((expiresAt - remainingActive) / 1_000L).toInt(),
        )
        publish()
        return fresh
    }

    /**
     * Aprueba una solicitud en espera: enlaza al dispositivo y le envía la
     * aceptación con su grant y el repertorio.
     */
    fun approve(fingerprint: String): Boolean {
        if (Thread.currentThread().name == "main") {
            offMain { approveNow(fingerprint) }
            return true
        }
        return approveNow(fingerprint)
    }

    private fun approveNow(fingerprint: String): Boolean {
        val approval = admission.approve(fingerprint)
        if (approval !is dev.selvadex.network.security.AdmissionLedger.ApprovalResult.Approved) {
            status = status.copy(note = "Esa solicitud ya no está pendiente")
            publish()
            return false
        }
        val approved = approval
        // The ledger has already approved the fingerprint. If its link vanished in the meantime,
        // the approval is revoked so the ledger does not keep an approved entry with no
        // connection.
        val link = pendingLinks.remove(fingerprint) ?: run {
            admission.revoke(fingerprint)
            status = status.copy(note = "El dispositivo ya no está conectado")
            publish()
            return false
        }
        // Binding comes before `machine.onJoinRequest`. The acceptance it produces is sent through
        // `sendTo`, which only finds devices already in `connections`.
        bindApproved(approved.deviceId, fingerprint, link.transport, approved.grantToken)

        // La máquina produce la aceptación con el grant y el repertorio.
        applyEffects(
            machine.onJoinRequest(
                envelope = link.envelope,
                request = link.request,
                repertoire = repertoire.toWire(),
                declaraQueNoTieneNada = link.declaresEmptyContext,
                grant = approved.grantToken,
            ),
        )
        status = status.copy(
            pending = admission.pendingRequests(),
            note = "${approved.displayName} aprobado · se le envía el repertorio",
            counters = counters,
        )
        publish()
        return true
    }

    /**
     * Rechaza una solicitud en espera: sin token, sin repertorio, sin participante.
     */
    fun reject(fingerprint: String): Boolean {
        if (Thread.currentThread().name == "main") {
            offMain { rejectNow(fingerprint) }
            return true
        }
        return rejectNow(fingerprint)
    }

    private fun rejectNow(fingerprint: String): Boolean {
        // The ledger returns the rejected entry if it existed; it is used only for the display
        // name.
        val departed = admission.reject(fingerprint)
        // The ledger entry is rejected even when no link is stored. The return value only tells
        // whether a link was found and notified.
        val link = pendingLinks.remove(fingerprint) ?: return false
        linkByFingerprint.remove(fingerprint)
        runCatching { sendReject(link.transport, machine.context(), "El director ha rechazado tu entrada") }
        runCatching { link.transport.close() }
        status = status.copy(
            pending = admission.pendingRequests(),
            note = "Entrada rechazada a ${departed?.displayName ?: "un dispositivo"}",
            counters = counters,
        )
        publish()
        return true
    }

    /**
     * Revoca a un participante ya aceptado: retira su grant, expulsa su enlace y
     * lo retira de la máquina. Devuelve `false` si no estaba unido.
     */
    fun revoke(deviceId: String): Boolean {
        if (Thread.currentThread().name == "main") {
            offMain { revokeNow(deviceId) }
            return true
        }
        return revokeNow(deviceId)
    }

    /**
     * Returns false when the device was never bound. The error is written before the close so the
     * device can learn why it was dropped.
     */
    private fun revokeNow(deviceId: String): Boolean {
        val fingerprint = fingerprintByDevice[deviceId] ?: approvedFingerprintByDevice[deviceId] ?: return false
        synchronized(connections) { connections[deviceId] }?.let { transport ->
            runCatching {
                sendError(transport, machine.context(), "ACCESS_REVOKED", "El director te ha retirado el acceso")
            }
            runCatching { transport.close() }
        }
        // Every map keyed by device or fingerprint is cleared here, so a later message on any
        // leftover link fails `isApprovedLink`.
        admission.revoke(fingerprint)
        synchronized(connections) { connections.remove(deviceId) }
        fingerprintByDevice.remove(deviceId)
        grantByDevice.remove(deviceId)
        approvedFingerprintByDevice.remove(deviceId)
        linkByFingerprint.remove(fingerprint)
        pendingLinks.remove(fingerprint)
        applyEffects(machine.revokeParticipant(deviceId))
        status = status.copy(
            participants = machine.participants,
            note = "Acceso retirado",
            counters = counters,
        )
        publish()
        return true
    }

    // ── Respuestas de sesión por enlace. ──

    private fun infoWire(): WireSessionInfo =
        WireSessionInfo(eventTitle, deviceLabel, itemCount, repertoire.sizeBytes)

    /**
     * Counted only once `send` returns. Unlike `sendTo`, a failure here does not touch the
     * write-failure streaks or the participant list.
     */
    private fun sendRaw(transport: LanTransport, text: String, type: LanMessageType): Boolean =
        runCatching {
            transport.send(text)
            counters.countSent(type.name)
            true
        }.getOrDefault(false)

    /** Solicitud recibida y en espera: "pendiente, está en la cola del director". */
    private fun sendPending(transport: LanTransport, context: WireSessionContext): Boolean =
        sendRaw(
            transport,
            SessionCodec.encodeJoinAccepted(
                messageId = newId(),
                deviceId = deviceId,
                context = context,
                accepted = WireJoinAccepted(accepted = true, info = infoWire(), pending = true),
            ),
            LanMessageType.JOIN_ACCEPTED,
        )

    private fun sendReject(transport: LanTransport, context: WireSessionContext, reason: String): Boolean =
        sendRaw(
            transport,
            SessionCodec.encodeJoinAccepted(
                messageId = newId(),
                deviceId = deviceId,
                context = context,
                accepted = WireJoinAccepted(accepted = false, reason = reason),
            ),
            LanMessageType.JOIN_ACCEPTED,
        )

    /**
     * The envelope epoch comes from the given context, and each error consumes a machine sequence
     * number.
     */
    private fun sendError(transport: LanTransport, context: WireSessionContext, code: String, detail: String): Boolean =
        sendRaw(
            transport,
            LanCodec.encodeError(
                messageId = newId(),
                deviceId = deviceId,
                sessionEpoch = context.epoch,
                seq = machine.nextSequence(),
                code = code,
                detail = detail,
            ),
            LanMessageType.ERROR,
        )

    /**
     * Ejecuta [block] en un hilo aparte si se llama desde el hilo principal; si no,
     * en línea.
     */
    private fun offMain(block: () -> Unit) {
        // The check is by thread name only. Any thread literally named "main" counts as the main
        // thread. The block's exceptions are swallowed on the background thread.
        if (Thread.currentThread().name == "main") {
            kotlin.concurrent.thread(isDaemon = true, name = "oby-session-send") {
                runCatching { block() }
            }
        } else {
            block()
        }
    }

    /**
     * Un intento de enlace llegó sin canal seguro (por ejemplo un TLS cerrado a
     * mitad de handshake). Contador + estado.
     */
    private fun admissionRejected(note: String) {
        // Counted as a received admission rejection even though no message was decoded.
        counters.countReceived("ADMISION_RECHAZADA")
        status = status.copy(note = note, counters = counters)
        publish()
    }

    /** Cierra la sesión: avisa, deja de anunciar y cierra todo. */
    fun end(reason: String = "El director ha terminado la sesión") {
        Log.i(
            "ObySession",
            "DIAG SESSION_END_ENVIADO motivo='$reason' estadoAntes=${machine.lifecycle.name} " +
                "musicos=${connections.size} rol=DIRECTOR",
        )
        // The machine's end effects are sent while musician links are still open. `stopped()`
        // closes them only afterwards.
        applyEffects(machine.end(reason))
        stopped()
    }

    /**
     * Cierra los **enlaces** sin cerrar la sesión: el anuncio, el maestro y el
     * estado siguen vivos y los músicos pueden volver a entrar. Ningún
     * `SESSION_END` sale al exterior.
     *
     * Devuelve las identidades que tenían enlace.
     */
    fun dropLinks(reason: String = "corte deliberado"): List<String> {
        // Taken before the maps are cleared, because the loss notices below need the device ids.
        val previously = musicosConectados()

        // También los enlaces aún no aprobados.
        enlacesPendientes().forEach { runCatching { it.close() } }
        olvidarEnlacesPendientes()

        enlacesDeMusicos().forEach { runCatching { it.close() } }
        olvidarMusicos()
        // Some of these transports may also be in `pendingTransports` and already closed above.
        // Each close is wrapped, so closing twice does not stop the loop.
        synchronized(pendingLinks) { pendingLinks.values.toList() }.forEach { runCatching { it.transport.close() } }
        pendingLinks.clear()
        // Las solicitudes pendientes se rechazan.
        admission.pendingRequests().forEach { admission.reject(it.fingerprint) }

        linkByFingerprint.clear()
        // Clearing this makes `isApprovedLink` false for every device until it rebinds. The ledger
        // and `grantByDevice` keep their approvals, which is what lets a grant reconnect.
        fingerprintByDevice.clear()

        // Se notifica la pérdida de cada músico; su grant se conserva.
        previously.forEach { applyEffects(machine.onParticipantLost(it, reason)) }

        status = status.copy(
            connection = ConnectionState.DISCONNECTED,
            note = "Enlaces cerrados: $reason",
            counters = counters,
            pending = emptyList(),
        )
        publish()
        return previously
    }

    /** Cierra la sesión sin pasar por la máquina de estados. */
    fun stop() = stopped()

    private fun stopped() {
        // Only the first call after a successful start does anything, so `end` followed by `stop`
        // is harmless. Once `started` is false, the heartbeat thread leaves its loop.
        if (!started.compareAndSet(true, false)) return
        advertiser.stop()

        // Aviso de cierre a las solicitudes en espera.
        val end = SessionCodec.encodeSessionEnd(
            messageId = newId(),
            deviceId = deviceId,
            context = machine.context(),
            end = WireSessionEnd("El director ha cerrado la sesión"),
        )
        synchronized(pendingLinks) { pendingLinks.values.toList() }.forEach { link ->
            runCatching { link.transport.send(end) }
            runCatching { link.transport.close() }
        }
        enlacesDeMusicos().forEach { runCatching { it.close() } }
        enlacesPendientes().forEach { runCatching { it.close() } }
        olvidarMusicos()
        olvidarEnlacesPendientes()
        server?.close()
        server = null

        // Se purga todo el material de la ventana de admisión.
        admission.clear()
        pendingLinks.clear()
        linkByFingerprint.clear()
        fingerprintByDevice.clear()
        grantByDevice.clear()
        approvedFingerprintByDevice.clear()
        // With the passphrase cleared, `currentSessionPassword` returns "", `publicAdmissionTxt`
        // returns an empty map, and `regeneratePasswordNow` returns null.
        sessionPassphrase = null
        sessionPasswordDisplay = ""
        sessionPinBlob = ""
        sessionExpiresAtWallMillis = 0L
        sessionIdentity = null
        tlsContext = null

        status = status.copy(
            lifecycle = machine.lifecycle,
            connection = ConnectionState.IDLE,
            participants = machine.participants,
            sessionPassword = "",
            sessionExpiresAtMillis = 0L,
            sessionSecondsLeft = 0,
            pending = emptyList(),
            started = false,
        )
        publish()
    }

    private fun connectionListener(remote: String, transport: LanTransport): LanTransportListener =
        object : LanTransportListener {
            override fun onMessage(text: String) {
                // El enlace queda localizable aunque aún no esté aprobado.
                pendingTransports[remote] = transport
                handleIncoming(remote, transport, text)
            }

            override fun onClosed(reason: String) {
                pendingTransports.remove(remote)
                // Read before any map is touched. A closing link is either an approved musician's
                // or, if it is still its fingerprint's current link, a pending request that gets
                // rejected in the ledger.
                val closingFingerprint = fingerprintOf(transport)
                val lost = musicoDeEnlace(transport)
                if (lost != null) {
                    olvidarMusico(lost)
                    fingerprintByDevice.remove(lost)
                    if (closingFingerprint != null) linkByFingerprint.remove(closingFingerprint)
                    Log.i(
                        "ObySession",
                        "DIAG DIRECTOR_ENLACE_CERRADO musico=$lost motivo='$reason' " +
                            "musicosRestantes=${connections.size}",
                    )
                    applyEffects(machine.onParticipantLost(lost, "enlace cerrado ($reason)"))
                } else if (closingFingerprint != null && linkByFingerprint[closingFingerprint] === transport) {
                    admission.reject(closingFingerprint)
                    pendingLinks.remove(closingFingerprint)
                    linkByFingerprint.remove(closingFingerprint)
                }
                status = status.copy(
                    counters = counters,
                    pending = admission.pendingRequests(),
                    connection = if (connections.isEmpty()) ConnectionState.DISCONNECTED
                        else status.connection,
                    participants = machine.participants,
                    note = "Enlace cerrado con $remote",
                )
                publish()
            }
        }

    private fun handleIncoming(remote: String, transport: LanTransport, text: String) {
        // Sin identidad de canal seguro no se atiende el enlace.
        val incomingFingerprint = fingerprintOf(transport)
        if (incomingFingerprint == null) {
            counters.countReceived("CANAL_NO_SEGURO")
            runCatching { transport.close() }
            admissionRejected("Enlace rechazado: no es un canal seguro")
            return
        }

        val outcome = LanCodec.decode(text)
        if (outcome is LanDecodeResult.Rejected) {
            counters.countReceived("RECHAZADO")
            status = status.copy(note = "Mensaje rechazado: ${outcome.reason}", counters = counters)
            publish()
            return
        }
        // After the Rejected branch, the result is cast to Decoded.
        val envelope = (outcome as LanDecodeResult.Decoded).message.envelope
        counters.countReceived(envelope.messageType)
        lastDiagnostic =
            "recibido ${envelope.messageType} de ${envelope.deviceId}" +
                " · clase=${outcome.message::class.simpleName} · total=${counters.receivedByType}"

        when (val message = outcome.message) {
            is LanMessage.Hello -> {
                // Un saludo no convierte el enlace en participante.
                status = status.copy(
                    peer = remote,
                    note = "Enlace seguro con ${envelope.deviceId} (sin aprobar)",
                    counters = counters,
                )
                publish()
            }
            is LanMessage.Heartbeat, is LanMessage.Ack -> {
                // Solo cuentan los ya aprobados, y desde el enlace de su aprobación.
                val owner = musicoDeEnlace(transport)
                // Both conditions are needed. The link must belong to an approved device, and its
                // current fingerprint must still equal the one enrolled at approval.
                if (owner != null && isApprovedLink(owner, transport)) {
                    status = status.copy(connection = ConnectionState.CONNECTED, counters = counters)
                } else {
                    counters.countReceived("NO_APROBADO")
                    status = status.copy(
                        note = "Mensaje de un dispositivo no aprobado (ignorado)",
                        counters = counters,
                    )
                }
                publish()
            }
            // El ingreso es interactivo y lo decide el proceso de aprobación.
            is LanMessage.Session ->
                handleSessionMessage(envelope, message, transport, remote, incomingFingerprint)
            // Las sondas de reloj se contestan SOLO si pertenecen a un enlace ya
            // candidato a participante: aprobado, o en espera tras su `JOIN_REQUEST`.
            is LanMessage.ClockPing -> {
                // Pings from a fingerprint that is neither pending nor approved get no answer and
                // no counter. The reply goes over the asking link because pending devices are not
                // in `connections`.
                if (admission.hasPending(incomingFingerprint) ||
                    admission.approvedDevice(incomingFingerprint) != null
                ) {
                    answerClockPing(transport, remote, message.body)
                }
            }
            // Una respuesta de reloj no se espera en el director: se ignora en silencio.
            is LanMessage.ClockPong -> Unit
            // La coordinación ajena a la sesión se registra, no se improvisa.
            else -> {
                counters.countReceived("IGNORADO")
                status = status.copy(
                    note = "Mensaje de coordinación no admitido en la sesión: ${envelope.messageType}",
                    counters = counters,
                )
                publish()
            }
        }
    }

    /**
     * Contesta una consulta de reloj **por el mismo enlace que la originó**, sin
     * pasar por [sendTo]: quien consulta puede no estar aún en `connections`.
     */
    private fun answerClockPing(transport: LanTransport, remote: String, ping: WireClockPing) {
        // Las marcas t2 y t3 se toman al contestar.
        val t2 = nanos()
        // `t1` is echoed unchanged from the ping, and `t2` and `t3` are read back to back from the
        // same monotonic clock. The prober can pair the reply with its own send time using `t1`.
        val pong = WireClockPong(t1 = ping.t1, t2 = t2, t3 = nanos())
        val payload = LanCodec.encodeClockPong(
            messageId = newId(),
            deviceId = deviceId,
            sessionEpoch = repertoire.epoch.value,
            seq = machine.nextSequence(),
            pong = pong,
        )
        val delivered = runCatching {
            transport.send(payload)
            true
        }.getOrDefault(false)
        // Se cuenta como enviado SOLO si salió.
        if (delivered) counters.countSent("CLOCK_PONG") else counters.countReceived("CLOCK_SIN_ENLACE")
        lastDiagnostic = "sonda de reloj de $remote respondida (enlace=$delivered)"
    }

    /**
     * Procesa un mensaje de sesión llegado dentro de un sobre LAN.
     */
    private fun handleSessionMessage(
        envelope: dev.selvadex.network.protocol.LanEnvelope,
        carrier: LanMessage.Session,
        transport: LanTransport,
        remote: String,
        incomingFingerprint: String,
    ) {
        val decoded = SessionCodec.decode(carrier.envelope)
        if (decoded is SessionDecodeResult.Rejected) {
            status = status.copy(note = "Mensaje de sesión rechazado: ${decoded.reason}")
            publish()
            return
        }
        when (val message = (decoded as SessionDecodeResult.Decoded).message) {
            is SessionMessage.JoinRequest ->
                handleJoinRequest(envelope, message, transport, remote, incomingFingerprint)
            is SessionMessage.RepertoireAck -> {
                // Un ACK de repertorio de un enlace NO aprobado no avanza la máquina.
                if (!isApprovedLink(envelope.deviceId, transport)) {
                    counters.countReceived("NO_APROBADO")
                    runCatching {
                        sendError(transport, machine.context(), "NOT_APPROVED", "Tu dispositivo no está aprobado")
                    }
                    status = status.copy(note = "Confirmación de un dispositivo no aprobado")
                    publish()
                    return
                }
                applyEffects(machine.onRepertoireAck(envelope, message.body))
            }
            is SessionMessage.SessionEnd -> {
                // Solo se anota; no cambia a ningún participante.
                status = status.copy(note = "Un participante ha cerrado su enlace")
                publish()
            }
            // Un cliente nunca debe enviar una respuesta de aceptación.
            is SessionMessage.JoinAccepted -> {
                counters.countReceived("JOIN_ACEPTADO_INESPERADO")
                status = status.copy(note = "Un participante ha respondido con una aceptación")
                publish()
            }
            is SessionMessage.Unknown -> {
                status = status.copy(note = "Mensaje de sesión desconocido: ${message.reason}")
                publish()
            }
        }
    }

    /** Valida una solicitud de entrada y la encola para la aprobación del director. */
    private fun handleJoinRequest(
        envelope: dev.selvadex.network.protocol.LanEnvelope,
        message: SessionMessage.JoinRequest,
        transport: LanTransport,
        remote: String,
        incomingFingerprint: String,
    ) {
        // Counted before any validation, so every rejection below is also counted as a request.
        counters.joinsRequested++

        // El `clientFingerprint` declarado debe coincidir con la identidad observada
        // en el canal seguro.
        if (!message.body.clientFingerprint.equals(incomingFingerprint, ignoreCase = true)) {
            counters.joinsRejected++
            rejectLink(
                transport,
                "ADMISSION_REQUIRED",
                "La identidad declarada no coincide con el canal seguro",
            )
            return
        }

        // Una solicitud dirigida a otra sesión solo se anota; no se contesta.
        val context = message.context
        val localServiceName = advertiser.registeredName
        // The request is accepted if it names either the repertoire's session id or the name the
        // advertiser actually registered. When `registeredName` is null, only the session id
        // matches.
        if (context.sessionId != repertoire.sessionId.value &&
            (localServiceName == null || context.sessionId != localServiceName)
        ) {
            counters.joinsRejected++
            applyEffects(listOf(SessionLifecycleEffect.Record("Solicitud de otra sesión (${context.sessionId})")))
            return
        }

        // Empty means both event id and repertoire hash are blank. A context with only one of them
        // set is not treated as empty.
        val declaresEmptyContext = context.eventId.isBlank() && context.repertoireHash.isBlank()
        val now = System.currentTimeMillis()

        // Reconexión: el grant debe autenticarse para esta identidad de canal y
        // pertenecer al mismo dispositivo.
        if (message.body.reconnectGrant.isNotEmpty()) {
            val approved = admission.authenticateReconnect(
                fingerprint = incomingFingerprint,
                grantToken = message.body.reconnectGrant,
            )
            // The grant alone is not enough. The device it was issued to must also be the device
            // id declared in this envelope.
            if (approved == null || approved.deviceId != envelope.deviceId) {
                counters.joinsRejected++
                rejectLink(
                    transport,
                    "GRANT_INVALID",
                    "La reconexión ya no es válida. Vuelve a pedir entrada.",
                )
                return
            }
            // As with approval, the device is bound before the machine runs so its acceptance can
            // reach `connections[deviceId]`. The grant the client supplied becomes its stored
            // grant.
            bindApproved(envelope.deviceId, incomingFingerprint, transport, message.body.reconnectGrant)
            applyEffects(
                machine.onJoinRequest(
                    envelope = envelope,
                    request = message.body,
                    repertoire = repertoire.toWire(),
                    declaraQueNoTieneNada = declaresEmptyContext,
                    grant = message.body.reconnectGrant,
                ),
            )
            return
        }

        // Primera entrada: hace falta material de sesión vigente y una prueba de
        // contraseña válida para esta identidad de canal.
        val passphrase = sessionPassphrase
        // All three must hold. Expiry is measured on the wall clock, so a session whose 12 h have
        // passed refuses new entries until the password is regenerated.
        if (sessionIdentity == null || passphrase == null || now >= sessionExpiresAtWallMillis) {
            counters.joinsRejected++
            rejectLink(
                transport,
                "INVITATION_EXPIRED",
                "La contraseña de la sesión ha caducado. Pide una nueva al director.",
            )
            return
        }
        val authenticated = passphrase.verifyProof(
            proofHex = message.body.invitationProof,
            participantFingerprintHex = incomingFingerprint,
        )
        if (!authenticated) {
            counters.joinsRejected++
            rejectLink(
                transport,
                "INVITATION_INVALID",
                "La contraseña de la sesión no es válida para este dispositivo.",
            )
            return
        }

        // Se registra en la cola de espera del director.
        when (val pending = admission.registerPending(
            deviceId = envelope.deviceId,
            displayName = message.body.displayName,
            fingerprint = incomingFingerprint,
            address = remote,
        )) {
            is dev.selvadex.network.security.AdmissionLedger.PendingResult.Refused -> {
                counters.joinsRejected++
                rejectLink(transport, "ADMISSION_REFUSED", pending.reason.message())
                return
            }
            is dev.selvadex.network.security.AdmissionLedger.PendingResult.Registered -> {
                // Primera solicitud de este fingerprint: se encola y se notifica.
                pendingLinks[incomingFingerprint] = PendingJoinLink(
                    envelope = envelope,
                    request = message.body,
                    transport = transport,
                    address = remote,
                    declaresEmptyContext = declaresEmptyContext,
                )
                linkByFingerprint[incomingFingerprint] = transport
                // Si no se puede avisar al dispositivo, la solicitud se descarta.
                if (!sendPending(transport, machine.context())) {
                    admission.reject(incomingFingerprint)
                    pendingLinks.remove(incomingFingerprint)
                    linkByFingerprint.remove(incomingFingerprint)
                    return
                }
                status = status.copy(
                    pending = admission.pendingRequests(),
                    note = "${message.body.displayName} pide entrar · esperando tu aprobación",
                    counters = counters,
                )
                publish()
            }
            is dev.selvadex.network.security.AdmissionLedger.PendingResult.AlreadyPending -> {
                // Duplicado: se renueva el enlace y se reenvía el aviso de espera.
                pendingLinks[incomingFingerprint] = PendingJoinLink(
                    envelope = envelope,
                    request = message.body,
                    transport = transport,
                    address = remote,
                    declaresEmptyContext = declaresEmptyContext,
                )
                linkByFingerprint[incomingFingerprint] = transport
                sendPending(transport, machine.context())
                status = status.copy(
                    pending = admission.pendingRequests(),
                    note = "El dispositivo sigue esperando aprobación",
                )
                publish()
            }
        }
    }

    /** Enlaza un dispositivo ya aprobado con su identidad, enlace activo y grant. */
    private fun bindApproved(
        deviceId: String,
        fingerprint: String,
        transport: LanTransport,
        grantToken: String,
    ) {
        // These maps are written together. `revokeNow` and the close handler undo them.
        linkByFingerprint[fingerprint] = transport
        approvedFingerprintByDevice[deviceId] = fingerprint
        val anterior = synchronized(connections) { connections.put(deviceId, transport) }
        if (anterior != null && anterior !== transport) runCatching { anterior.close() }
        fingerprintByDevice[deviceId] = fingerprint
        grantByDevice[deviceId] = grantToken
    }

    /** Manda `ERROR` + `JOIN_ACCEPTED(rechazado)` y cierra el enlace no admitido. */
    private fun rejectLink(transport: LanTransport, code: String, message: String) {
        // Each step is wrapped on its own, so a failed write still lets the link be closed.
        runCatching { sendError(transport, machine.context(), code, message) }
        runCatching { sendReject(transport, machine.context(), message) }
        runCatching { transport.close() }
        status = status.copy(note = message)
        publish()
    }

    /** ¿El resultado incluye el envío de una aceptación? */
    private fun countedAsAccepted(outcome: SessionLifecycleOutcome): Boolean =
        outcome is SessionLifecycleOutcome.Handled &&
            outcome.effects.any { effect ->
                effect is SessionLifecycleEffect.Send && """"accepted":true""" in effect.text
            }

    private fun countedAsRejected(outcome: SessionLifecycleOutcome): Boolean =
        outcome is SessionLifecycleOutcome.Handled &&
            outcome.effects.any { effect ->
                effect is SessionLifecycleEffect.Send && """"accepted":false""" in effect.text
            }

    private fun applyEffects(outcome: SessionLifecycleOutcome) {
        when (outcome) {
            is SessionLifecycleOutcome.Handled -> {
                Log.i(
                    "ObySession",
                    "QA-002 RAMA: HANDLED — efectos=${outcome.effects.joinToString(",") { it::class.java.simpleName }}",
                )
                applyEffects(outcome.effects)
            }
            is SessionLifecycleOutcome.Ignored -> {
                // Ignored outcomes are tallied as duplicates and Rejected ones as stale. Neither
                // registers the participant.
                counters.duplicatesIgnored++
                Log.w(
                    "ObySession",
                    "QA-002 RAMA: IGNORED — NO se registra al participante. Motivo: ${outcome.reason}",
                )
                status = status.copy(note = outcome.reason, counters = counters)
                publish()
            }
            is SessionLifecycleOutcome.Rejected -> {
                counters.staleIgnored++
                Log.w(
                    "ObySession",
                    "QA-002 RAMA: REJECTED — NO se registra al participante. Motivo: ${outcome.reason}",
                )
                status = status.copy(note = "No atendido: ${outcome.reason}", counters = counters)
                publish()
            }
        }
    }

    private fun applyEffects(effects: List<SessionLifecycleEffect>) {
        effects.forEach { effect ->
            when (effect) {
                is SessionLifecycleEffect.Send -> {
                    val target = effect.toDeviceId
                    // A `Send` with no target goes to every musician in `connections`, whether
                    // ready or not. A targeted one goes only to that device.
                    if (target == null) musicosConectados().forEach { sendTo(it, effect.text, typeOf(effect.text)) }
                    else sendTo(target, effect.text, typeOf(effect.text))
                }
                is SessionLifecycleEffect.Record ->
                    status = status.copy(note = effect.text)
                is SessionLifecycleEffect.LifecycleChanged ->
                    status = status.copy(lifecycle = effect.to, participants = machine.participants)
                // El director no verifica repertorio: este efecto no debería llegarle.
                is SessionLifecycleEffect.VerifyRepertoire ->
                    status = status.copy(note = "Efecto de verificación inesperado en el director")
            }
        }
        // After all effects, the status is refreshed from the machine so lifecycle and
        // participants reflect every effect applied above.
        status = status.copy(
            lifecycle = machine.lifecycle,
            participants = machine.participants,
            sessionId = repertoire.sessionId.value,
            eventTitle = eventTitle,
            repertoireHash = repertoire.contentHash,
            counters = counters,
        )
        publish()
    }

    /**
     * The counter label is chosen by looking for the encoded type field in the text. For example,
     * text containing `"t":"JOIN_ACCEPTED"` is counted as JOIN_ACCEPTED. Every other text is
     * counted as ERROR.
     */
    private fun typeOf(text: String): LanMessageType = when {
        """"t":"JOIN_ACCEPTED"""" in text -> LanMessageType.JOIN_ACCEPTED
        """"t":"SESSION_END"""" in text -> LanMessageType.SESSION_END
        else -> LanMessageType.ERROR
    }

    /**
     * Envío a un músico aprobado por su enlace.
     */
    private fun sendTo(deviceId: String, text: String, type: LanMessageType): Boolean {
        // Only approved devices are in `connections`, so anything sent here reaches approved
        // musicians only. Returns false, with no side effects, when the device has no entry.
        val transport = connections[deviceId] ?: return false
        return runCatching {
            transport.send(text)
            counters.countSent(type.name)
            lastOutgoingMillis = clock.nowMillis()
            // A successful write resets this device's failure streak. It returns true only when a
            // streak had built up, which is what triggers the recovery log.
            if (politicaDeEscritura.registrarExito(deviceId)) {
                Log.i(
                    "ObySession",
                    "DIAG DIRECTOR_ESCRITURA_RECUPERADA musico=$deviceId tipo=${type.name} " +
                        "musicos=${connections.size}",
                )
            }
            true
        }.getOrElse { failure ->
            // Un fallo suelto se reintenta; tras varios seguidos se da al músico por perdido.
            val decision = politicaDeEscritura.registrarFallo(deviceId)
            val racha = politicaDeEscritura.racha(deviceId)
            // A failure below the policy's limit keeps the device in `connections` and only
            // returns false. The log reports the streak against 3.
            if (decision == WriteFailureDecision.REINTENTAR) {
                Log.i(
                    "ObySession",
                    "DIAG DIRECTOR_ESCRITURA_FALLIDA musico=$deviceId tipo=${type.name} " +
                        "error=${failure.javaClass.simpleName} (${failure.message}) " +
                        "fallosSeguidos=$racha/3 musicosRestantes=${connections.size}",
                )
                return false
            }
            // The device is removed from `connections` before the loss is applied. The machine's
            // `Send` effects with no target go back through `sendTo` for every connected musician,
            // so the failing device must already be gone to avoid writing to it again from inside
            // its own failure.
            olvidarMusico(deviceId)
            runCatching { transport.close() }
            Log.i(
                "ObySession",
                "DIAG DIRECTOR_MUSICO_PERDIDO musico=$deviceId tipo=${type.name} " +
                    "error=${failure.javaClass.simpleName} (${failure.message}) " +
                    "fallosSeguidos=$racha musicosRestantes=${connections.size}",
            )
            applyEffects(
                machine.onParticipantLost(
                    deviceId,
                    "no se pudo escribir $racha veces seguidas (${failure.message})",
                ),
            )
            false
        }
    }

    /**
     * Runs the listener synchronously on the calling thread.
     */
    private fun publish() {
        onStatusChanged?.invoke(status)
    }

    /**
     * A fresh random UUID per outgoing message.
     */
    private fun newId(): String = java.util.UUID.randomUUID().toString()

    /**
     * Una solicitud en espera de aprobación, con el enlace por el que llegó.
     */
    private data class PendingJoinLink(
        val envelope: dev.selvadex.network.protocol.LanEnvelope,
        val request: WireJoinRequest,
        val transport: LanTransport,
        val address: String,
        val declaresEmptyContext: Boolean,
    )

    /**
     * The scheduling lead of 450_000_000 ns is 450 ms added to the current monotonic time by
     * `planInstant`.
     */
    companion object {
        /** Anticipo con el que se planifica el arranque común. */
        const val SCHEDULING_LEAD_NANOS: Long = 450_000_000L

        // Each heartbeat tick is 250 ms, which also bounds how soon request expiry and the
        // password countdown appear in the status.
        const val TICK_MILLIS: Long = 250L
    }
}
