/*
 * Runs the participant side of a LAN session: it finds directors through a discovery port, opens
 * an encrypted or injected transport, asks to join, verifies the repertoire and then applies the
 * director's positions and commands to a local execution target. Incoming text goes through
 * LanCodec. Session messages drive the SessionParticipantMachine lifecycle, and coordination
 * messages go through ParticipantSession, whose effects are turned into sends, status notes and
 * target calls. A 250 ms heartbeat thread drives clock pings, derives connection health from
 * silence, marks the session degraded or recovered, and either reconnects to the last accepted
 * endpoint or rebuilds discovery before any join. Every path updates one shared SessionStatus and
 * reports it through onStatusChanged. start must run first, and stop or leave clears all
 * credentials and the retained endpoint.
 */
package dev.selvadex.network.session

import android.util.Log
import dev.selvadex.application.live.ExecutionCommandTarget
import dev.selvadex.application.live.SessionCommand
import dev.selvadex.application.session.SessionClock
import dev.selvadex.application.session.SessionLifecycle
import dev.selvadex.application.session.SessionRepertoire
import dev.selvadex.domain.identity.EventId
import dev.selvadex.domain.identity.SessionEpoch
import dev.selvadex.domain.identity.SessionId
import dev.selvadex.domain.ports.MonotonicTimeSource
import dev.selvadex.network.discovery.DiscoveredSession
import dev.selvadex.network.discovery.NsdSessionBrowser
import dev.selvadex.network.discovery.SessionDiscoveryListener
import dev.selvadex.network.protocol.ConnectionState
import dev.selvadex.network.protocol.HeartbeatPolicy
import dev.selvadex.network.protocol.LanCodec
import dev.selvadex.network.protocol.LanDecodeResult
import dev.selvadex.network.protocol.LanEnvelope
import dev.selvadex.network.protocol.LanMessage
import dev.selvadex.network.protocol.LanMessageType
import dev.selvadex.network.protocol.LanRole
import dev.selvadex.network.protocol.ParticipantSession
import dev.selvadex.network.protocol.SessionCodec
import dev.selvadex.network.protocol.SessionDecodeResult
import dev.selvadex.network.protocol.SessionEffect
import dev.selvadex.network.protocol.SessionMessage
import dev.selvadex.network.protocol.SessionOutcome
import dev.selvadex.network.protocol.WireClockPong
import dev.selvadex.network.protocol.WireCommand
import dev.selvadex.network.protocol.WireSessionContext
import dev.selvadex.network.protocol.WireSessionRole
import dev.selvadex.network.protocol.toExecution
import dev.selvadex.network.protocol.toSession
import dev.selvadex.network.security.EphemeralIdentity
import dev.selvadex.network.security.LanSecurityException
import dev.selvadex.network.security.SessionPassphrase
import dev.selvadex.network.transport.LanTransport
import dev.selvadex.network.transport.LanTransportListener
import dev.selvadex.network.transport.SecureTcp
import dev.selvadex.network.transport.TcpLanTransport
import java.util.UUID
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.concurrent.thread

/**
 * When transportFactory is null, links go through SecureTcp and need a typed session password.
 * dispatch runs physical reconnection work off the heartbeat thread, on a new daemon thread by
 * default. registrarMarca receives the short marker strings that marcar also copies into the wire
 * trail.
 */
class SessionParticipantSession(
    private val discovery: SessionDiscoveryPort,
    private val deviceId: String,
    private val deviceLabel: String,
    private val verifier: SessionRepertoireVerifier,
    private val clock: LivenessClock = LivenessClock.SYSTEM,
    private val policy: HeartbeatPolicy = HeartbeatPolicy(),
    private val transportFactory: ((host: String, port: Int, LanTransportListener) -> LanTransport)? = null,
    private val dispatch: ((() -> Unit) -> Unit) = { work -> thread(isDaemon = true, name = HIJO_DE_RECONEXION) { work() } },
    private val registrarMarca: (String) -> Unit = { marca -> Log.i("ObySession", marca) },
    private val autoHeartbeat: Boolean = true,
    private val displayName: String = deviceLabel,
) {
    // Wraps an NsdSessionBrowser as the discovery port and leaves transportFactory null, so
    // sessions built this way always use the password and SecureTcp path.
    constructor(
        browser: NsdSessionBrowser,
        deviceId: String,
        deviceLabel: String,
        verifier: SessionRepertoireVerifier,
        clock: LivenessClock = LivenessClock.SYSTEM,
        policy: HeartbeatPolicy = HeartbeatPolicy(),
        displayName: String = deviceLabel,
    ) : this(NsdBrowserDiscoveryPort(browser), deviceId, deviceLabel, verifier, clock, policy, displayName = displayName)

    private val machine = SessionParticipantMachine(deviceId, displayName)
    // Kept until stop; blank means no secure admission is possible without an injected transport.
    @Volatile private var typedPassword: String = ""
    // Grant returned by an accepted, non-pending JOIN_ACCEPTED; it is sent again with every later
    // join request, including rejoins and physical reconnects.
    @Volatile private var grantToken: String = ""
    // Created lazily by identityOrCreate and dropped in stopInternal, so each start-to-stop run
    // presents one fingerprint to the director.
    private var identity: EphemeralIdentity? = null

    fun setPassphrase(passphrase: SessionPassphrase?) {
        this.passphrase = passphrase
    }

    // Returns false and publishes the validation message when the text is rejected. Accepted text
    // clears any derived passphrase and director pin so that the next join derives them again from
    // this password.
    fun setSessionPassword(text: String): Boolean {
        val problem = SessionPassphrase.validate(text)
        if (problem != null) { status = status.copy(note = problem.message()); publish(); return false }
        typedPassword = text
        passphrase = null; directorPin = null
        return true
    }

    // The same identity serves the secure transport handshake, the fingerprint in join requests
    // and the invitation proof, so all three stay consistent within one run.
    private fun identityOrCreate(): EphemeralIdentity =
        identity ?: EphemeralIdentity.generate("SelvaDex Musician").also { identity = it }

    private fun fingerprintHex(): String = identityOrCreate().fingerprintHex

    // Without a passphrase the proof is the empty string; the join request is still sent.
    private fun invitationProof(): String = passphrase?.proofFor(fingerprintHex()).orEmpty()

    // An injected transport counts as admission material on its own; otherwise a non-blank typed
    // password is required before join goes further.
    private fun hasSecureAdmissionMaterial(): Boolean =
        transportFactory != null || typedPassword.isNotBlank()

    // Returns null on success and a user-facing problem otherwise. Each step needs the one before:
    // the advertised salt turns the password into a passphrase, and that passphrase unwraps the
    // advertised pinned director key. A wrong password therefore fails at the unwrap step, not at
    // derivation.
    private fun openPassphrase(session: DiscoveredSession): String? {
        val password = typedPassword
        if (password.isBlank()) return "Hace falta la contraseña de la sesión"
        val saltHex = session.secretSaltHex
            ?: return "Esta sesión no publica los datos de acceso. Actualiza los dos dispositivos."
        val pinHex = session.pinnedDirectorHex
            ?: return "Esta sesión no publica los datos de acceso. Actualiza los dos dispositivos."
        val open = SessionPassphrase.from(password, saltHex)
            ?: return "La contraseña de la sesión no es válida"
        val pin = open.unwrapPin(pinHex)
            ?: return "La contraseña no es la de esta sesión"
        // Both are stored only after every check has passed, so a failed attempt leaves no partial
        // secret behind; openLink reads directorPin when it builds a SecureTcp link.
        passphrase = open
        directorPin = pin
        return null
    }
    @Volatile private var passphrase: SessionPassphrase? = null
    @Volatile private var directorPin: ByteArray? = null
    val clockReport: String get() = sessionClock.report()
    fun attachTarget(execution: ExecutionCommandTarget) {
        target = execution
    }
    var onStatusChanged: ((SessionStatus) -> Unit)? = null

    // Monotonic nanoseconds feed SessionClock and the lateness check for scheduled commands;
    // wall-clock millis come from the injected LivenessClock instead.
    private val nanoseconds: MonotonicTimeSource = object : MonotonicTimeSource {
        override fun nanoTime(): Long = System.nanoTime()
    }
    private val sessionClock = SessionClock(nanoseconds)
    // Coordination starts at epoch 0; its epoch and messagesSeen stamp every ACK, ERROR and clock
    // ping this participant sends.
    private val coordination = ParticipantSession(deviceId, 0L)
    // Time of the last clock ping in LivenessClock millis, used to pace driveClockExchange.
    private var lastClockPingMillis = 0L
    var onRepertoireReady: ((SessionRepertoire) -> Unit)? = null
    var onSessionEnded: ((String) -> Unit)? = null
    // Scheduled commands whose master instant could not be mapped or had already passed locally;
    // these are applied at once instead.
    var lateScheduledCommands: Long = 0L
        private set
    var onTimeScheduledCommands: Long = 0L
        private set

    // A link counts as secure only when the transport reports a peer identity, which the SecureTcp
    // path is expected to supply.
    val isLinkOpen: Boolean get() = transport != null
    val isSecureLink: Boolean get() = transport?.peerIdentity != null
    val isPendingApproval: Boolean get() = pendingApproval
    // Only flags work for the heartbeat. When no session is listed or discovery reports LOST, the
    // next beat may rebuild discovery, and resetting the step makes that rebuild wait at most the
    // first back-off step.
    fun onScreenResumed() {
        if (!running.get()) {
            traza("PANTALLA de vuelta, pero el participante no esta en marcha")
            return
        }
        val descubiertas = discovery.discovered.isEmpty()
        escalonAntesDeEntrar = 0
        val necesitaRehacer =
            status.discovery == DiscoveryPhase.LOST || descubiertas
        traza("PANTALLA de vuelta: ciclo=${machine.lifecycle} lista=${discovery.discovered.size} fase=${status.discovery}")
        if (necesitaRehacer) {
            perdidaAntesDeEntrar = true
            marcar(
                "DESCUBRIMIENTO_REINTENTO_POR_VOLVER_A_LA_PANTALLA vacia=$descubiertas"
            )
            traza("PANTALLA de vuelta: queda pendiente rehacer la busqueda (vacia=$descubiertas)")
        }
    }
    val learnedDirectorHash: String get() = machine.learnedDirectorHash
    val learnedDirectorEventId: String? get() = machine.learnedDirectorEventId
    @Volatile var repertoire: SessionRepertoire? = null
        private set
    @Volatile var lastWireNote: String = ""
        private set

    // Bounded trail of the last 24 wire and marker lines. It is written from the transport reader,
    // heartbeat and dispatch threads, hence the lock on every access.
    private val wireLog = ArrayDeque<String>()
    private fun logWire(text: String) = synchronized(wireLog) {
        wireLog.addLast(text)
        while (wireLog.size > 24) wireLog.removeFirst()
    }
    fun wireTrail(): List<String> = synchronized(wireLog) { wireLog.toList() }

    @Volatile var status: SessionStatus = SessionStatus(WireSessionRole.PARTICIPANT)
        private set

    // Guards start and stop against double calls and ends the heartbeat loop once cleared.
    private val running = AtomicBoolean(false)
    // Each startHeartbeatLoop call increments this, so an older loop sees a mismatch and exits.
    @Volatile private var heartbeatGeneration = 0
    // Incremented by each openLink. A listener remembers the value it was created with, so close
    // callbacks from replaced links are ignored.
    @Volatile private var generacionDeEnlace = 0
    @Volatile private var target: ExecutionCommandTarget? = null
    @Volatile private var transport: LanTransport? = null
    // Becomes true on the first opened link; physical reconnection in beat is tried only after a
    // link has existed.
    @Volatile private var haTenidoEnlace = false
    // Received count at the moment the link opened; beat compares against it to tell a fresh but
    // silent link apart from a live one.
    @Volatile private var recepcionesAlAbrir = 0L
    // True while a dispatched physical reconnect runs, so heartbeats do not start a second one in
    // parallel.
    @Volatile private var reconectandoFisico = false
    @Volatile private var pendingApproval = false
    private var joinStartedMillis = 0L
    private var sesionPendiente: DiscoveredSession? = null
    private var verifyStartedMillis = 0L
    private var declaredRepertoireHash: String = ""
    private var lastActivityMillis = 0L
    private var descubrimientoReconstruido = false
    private var perdidaAntesDeEntrar = false
    private var escalonAntesDeEntrar = 0
    private var ultimoReinicioAntesDeEntrarMillis = 0L

    // Endpoint and context from the last accepted join, set by promoverJoinAceptado; physical
    // recovery reconnects only with both present.
    private var ultimaSesionBuena: DiscoveredSession? = null
    private var ultimoContextoBueno: WireSessionContext? = null
    private var intentosFisicosDelEndpoint = 0
    private var ultimoIntentoFisicoMillis = 0L
    private var ultimoRediscoveryMillis = 0L
    private var ultimoReinicioDeDescubrimientoMillis: Long? = null

    // When false, beat still reports connection state but never tries physical reconnection.
    var reconnectionEnabled: Boolean = true

    // A second call while running does nothing. The status is reset to CREATED and DISCOVERING
    // before discovery starts, so the first listener callback updates a clean status.
    fun start(permissionReport: String = "") {
        if (!running.compareAndSet(false, true)) return
        lastActivityMillis = clock.nowMillis()
        perdidaAntesDeEntrar = false
        escalonAntesDeEntrar = 0
        status = status.copy(
            lifecycle = SessionLifecycle.CREATED,
            connection = ConnectionState.DISCOVERING,
            discovery = DiscoveryPhase.SEARCHING,
            note = "Buscando 'SelvaDex Session' en la red local",
        )
        publish()
        // A fresh listener is created for each discovery start; all of them write into the same
        // status.
        discovery.start(oyenteDeDescubrimiento())
        startHeartbeatLoop()
    }

    // Only allowed before a join has been requested, while the lifecycle is still CREATED; returns
    // false otherwise.
    fun restartSearch(): Boolean {
        if (!running.get()) return false
        if (machine.lifecycle != SessionLifecycle.CREATED) return false
        marcar("BUSQUEDA_REHECHA_POR_EL_MUSICO")
        escalonAntesDeEntrar = 0
        perdidaAntesDeEntrar = false
        discovery.stop()
        discovery.start(oyenteDeDescubrimiento())
        status = status.copy(
            connection = ConnectionState.DISCOVERING,
            discovery = DiscoveryPhase.SEARCHING,
            note = "Buscando otra vez 'SelvaDex Session' en la red local",
        )
        publish()
        return true
    }

    // All callbacks publish the discovery port's current list, not only the session they name.
    private fun oyenteDeDescubrimiento() = object : SessionDiscoveryListener {
        // Finding any session clears the pre-join loss flag and back-off step, which stops
        // automatic discovery rebuilds. The connection shows DISCOVERING only when no transport is
        // open.
        override fun onFound(session: DiscoveredSession) {
            escalonAntesDeEntrar = 0
            perdidaAntesDeEntrar = false
            status = status.copy(
                connection = if (transport == null) ConnectionState.DISCOVERING else status.connection,
                discovered = discovery.discovered,
                discovery = DiscoveryPhase.FOUND,
                note = "Encontrada '${session.serviceName}' en ${session.host}:${session.port}",
            )
            publish()
        }

        override fun onLost(serviceName: String) {
            val ninguna = discovery.discovered.isEmpty()
            // Flags a pre-join loss only when the list is now empty, which arms
            // reconstruirDescubrimientoAntesDeEntrarSiToca for later beats.
            if (machine.lifecycle == SessionLifecycle.CREATED && ninguna) perdidaAntesDeEntrar = true
            status = status.copy(
                discovered = discovery.discovered,
                discovery = if (ninguna) DiscoveryPhase.LOST else DiscoveryPhase.FOUND,
                note = "Desaparecida '$serviceName'",
            )
            publish()
        }

        // Discovery failure changes only the connection and the note; the lifecycle is left
        // unchanged.
        override fun onFailed(reason: String) {
            status = status.copy(
                connection = ConnectionState.DISCONNECTED,
                note = reason,
            )
            publish()
        }
    }

    // Checks run in order: admission material, then password derivation on the SecureTcp path. The
    // pending join state is written only after both succeed, so an early return leaves the status
    // at CREATED and DISCONNECTED.
    fun join(session: DiscoveredSession, advertised: WireSessionContext) {
        if (!hasSecureAdmissionMaterial()) {
            status = status.copy(
                lifecycle = SessionLifecycle.CREATED,
                connection = ConnectionState.DISCONNECTED,
                note = "Hace falta un código de invitación para entrar en esta sesión",
            )
            publish()
            return
        }
        // With an injected transport no password derivation is needed; openLink uses the factory
        // instead of directorPin.
        if (transportFactory == null) {
            openPassphrase(session)?.let { problem ->
                status = status.copy(
                    lifecycle = SessionLifecycle.CREATED,
                    connection = ConnectionState.DISCONNECTED,
                    note = problem,
                )
                publish()
                return
            }
        }
        // The join start time recorded here feeds joinMillis once the repertoire is verified and
        // the machine reports ready.
        pendingApproval = true
        sesionPendiente = session
        joinStartedMillis = clock.nowMillis()
        declaredRepertoireHash = advertised.repertoireHash
        status = status.copy(
            lifecycle = SessionLifecycle.JOINING,
            connection = ConnectionState.RECONNECTING,
            peer = "${session.host}:${session.port}",
            joinedDirector = session.serviceName,
            note = "Conectando a ${session.host}:${session.port}",
        )
        publish()
        // openLink must succeed before the join request is built, because the request goes out
        // only through the open transport.
        try {
            openLink(session)
            applyEffects(machine.joinRequest(advertised, invitationProof(), fingerprintHex(), grantToken))
        } catch (throwable: Throwable) {
            transport = null
            pendingApproval = false
            val problem = if (throwable is LanSecurityException)
                "No se pudo abrir un canal seguro con el director. " +
                    "Comprueba que los dos dispositivos tengan la misma versión."
            else
                "No se pudo conectar: ${throwable.message ?: throwable::class.simpleName}"
            status = status.copy(
                lifecycle = SessionLifecycle.CREATED,
                connection = ConnectionState.DISCONNECTED,
                note = problem,
            )
            publish()
        }
    }

    fun markRunning() = applyEffects(machine.markRunning())

    // Unlike join, no password is derived here; the directorPin already held is reused. Returns
    // false when the link cannot be opened, and in that case no JOIN_REQUEST is sent.
    fun rejoin(advertised: WireSessionContext, session: DiscoveredSession): Boolean {
        Log.i(
            "ObySession",
            "DIAG REJOIN_ENTRADA sesion='${session.serviceName}' endpoint=${session.host}:${session.port} " +
                "hashDeclarado='${advertised.repertoireHash.take(12)}' estadoAntes=${machine.lifecycle.name} " +
                "estadoPrevisto=${status.lifecycle.name} conexion=${status.connection.name}",
        )
        // The machine is reset before the link opens, so the join request below starts from a
        // retry state.
        machine.resetForRetry()
        Log.i("ObySession", "DIAG RESET_FOR_RETRY estadoNuevo=${machine.lifecycle.name}")
        declaredRepertoireHash = advertised.repertoireHash
        status = status.copy(
            lifecycle = SessionLifecycle.JOINING,
            note = "Reintentando la entrada con el repertorio del director",
        )
        publish()
        // runCatching turns an open failure into a DISCONNECTED status and a false result instead
        // of an exception for the caller.
        val linkOpened = runCatching { openLink(session) }.onFailure { cause ->
            transport = null
            status = status.copy(
                connection = ConnectionState.DISCONNECTED,
                note = "No se pudo reconectar: ${cause.message ?: cause::class.simpleName}",
            )
            publish()
        }.isSuccess
        Log.i(
            "ObySession",
            "DIAG REJOIN_ENLACE abierto=$linkOpened" +
                if (linkOpened) " endpoint=${session.host}:${session.port}" else " motivo='no se pudo abrir el enlace'",
        )
        if (!linkOpened) {
            Log.i("ObySession", "DIAG REJOIN_SALIDA pedida=false estado=${machine.lifecycle.name} (no se manda JOIN_REQUEST)")
            return false
        }
        // Marked pending before the request goes out, so an early NOT_APPROVED reply still finds
        // the request open.
        pendingApproval = true
        applyEffects(machine.joinRequest(advertised, invitationProof(), fingerprintHex(), grantToken))
        Log.i("ObySession", "DIAG REJOIN_JOIN_REQUEST_ENVIADO estado=${machine.lifecycle.name}")
        Log.i("ObySession", "DIAG REJOIN_SALIDA pedida=true estado=${machine.lifecycle.name}")
        return true
    }

    // Bumps the link generation before closing the old transport, so the old listener's close
    // callback finds a stale generation and is ignored. The HELLO is then the first message on the
    // new link.
    private fun openLink(session: DiscoveredSession) {
        val enlace = ++generacionDeEnlace
        runCatching { transport?.close() }
        val listener = transportListener(enlace)
        // The factory wins when present. Otherwise SecureTcp needs the unwrapped director pin and
        // throws LanSecurityException without it; reading starts only after the connection object
        // exists.
        val opened: LanTransport = transportFactory?.invoke(session.host, session.port, listener)
            ?: run {
                val secret = directorPin
                    ?: throw LanSecurityException("Hace falta la contraseña para abrir un canal seguro")
                val natural: TcpLanTransport = SecureTcp.connect(
                    session.host, session.port, identityOrCreate(), secret
                )
                natural.startReading(listener)
                natural
            }
        transport = opened
        haTenidoEnlace = true
        // Taking a snapshot of the received count lets beat report RECONNECTING until at least one
        // message arrives on this link.
        recepcionesAlAbrir = counters.received
        lastActivityMillis = clock.nowMillis()
        // HELLO carries epoch 0 and seq 0 because no coordination has taken place on the new link
        // yet.
        safeSend(opened, helloMessage(), LanMessageType.HELLO)
        note("Enlace abierto con ${session.host}:${session.port}")
    }

    // haTenidoEnlace stays true, so with reconnection enabled the next beats try a physical
    // reconnect. Recording the attempt time makes the first retry wait a full reconnect interval.
    fun dropLinks(reason: String = "corte deliberado") {
        runCatching { transport?.close() }
        transport = null
        ultimoIntentoFisicoMillis = clock.nowMillis()
        applyEffects(machine.markDegraded(reason))
        status = status.copy(connection = ConnectionState.DISCONNECTED)
        publish()
    }

    // The machine's session-end effects are applied before stopInternal closes the transport, so
    // any Send they produce still has an open link.
    fun leave(reason: String = "El músico ha salido de la sesión") {
        Log.i(
            "ObySession",
            "DIAG SALIDA_PROPIA motivo='$reason' estadoAntes=${machine.lifecycle.name} rol=PARTICIPANTE",
        )
        applyEffects(machine.onSessionEnd(reason))
        stopInternal()
    }

    fun stop() = stopInternal()

    // Clears the identity, typed password, derived secrets, grant and retained endpoint, so a
    // later start needs the password again and cannot reconnect to the old endpoint. Clearing
    // running also ends the heartbeat loop.
    private fun stopInternal() {
        if (!running.compareAndSet(true, false)) return
        discovery.stop()
        runCatching { transport?.close() }
        transport = null
        identity = null
        haTenidoEnlace = false; ultimaSesionBuena = null; ultimoContextoBueno = null
        typedPassword = ""; passphrase = null; directorPin = null; grantToken = ""
        pendingApproval = false
        status = status.copy(
            connection = ConnectionState.IDLE,
        )
        publish()
    }

    // enlace is the generation this listener belongs to; only its close callback checks it against
    // the current one.
    private fun transportListener(enlace: Int) = object : LanTransportListener {
        // Any received text refreshes lastActivityMillis, which beat turns into silence and
        // connection health.
        override fun onMessage(text: String) {
            lastActivityMillis = clock.nowMillis()
            handleIncoming(text)
        }

        override fun onClosed(reason: String) {
            // Un enlace ya sustituido por openLink no toca el actual.
            if (enlace != generacionDeEnlace) return
            Log.i(
                "ObySession",
                "DIAG ENLACE_CERRADO motivo='$reason' estado=${machine.lifecycle.name} conexion=${status.connection.name} rol=PARTICIPANTE",
            )
            transport = null
            // Recording the close time holds the next physical reconnect back by
            // policy.reconnectIntervalMillis.
            ultimoIntentoFisicoMillis = clock.nowMillis()
            applyEffects(machine.markDegraded("Enlace cerrado ($reason). La música sigue."))
            status = status.copy(
                connection = ConnectionState.DISCONNECTED,
                note = "Enlace cerrado. La música sigue: el reloj es local.",
            )
            publish()
        }
    }

    // Dispatch order matters. Session messages are handled before the readiness gate so
    // JOIN_ACCEPTED can arrive before approval. Clock pongs are handled and clock pings ignored.
    // Some error codes end or update admission, and State or Command messages before readiness are
    // refused with NOT_APPROVED. Everything else goes to coordination.
    private fun handleIncoming(text: String) {
        lastWireNote = "CRUDO: " + text.take(260)
        val decoded = LanCodec.decode(text)
        // Rejected frames are counted under "RECHAZADO" and go no further.
        if (decoded is LanDecodeResult.Rejected) {
            counters.countReceived("RECHAZADO")
            status = status.copy(note = "Mensaje rechazado: ${decoded.reason}", counters = counters)
            publish()
            return
        }
        val message = (decoded as LanDecodeResult.Decoded).message
        counters.countReceived(message.envelope.messageType)
        lastWireNote = "recibido ${message.envelope.messageType} · tipos=${counters.receivedByType}"
        if (message is LanMessage.Session) {
            logWire("SESION ${message.envelope.messageType}")
            lastWireNote = "rama SESION: ${message.envelope.messageType} · p=${message.envelope.payload.orEmpty().take(200)}"
            return handleSessionMessage(message)
        }
        if (message is LanMessage.ClockPong) return onClockPong(message.body)
        if (message is LanMessage.ClockPing) {
            lastWireNote = "sonda de reloj recibida en un participante (no se responde)"
            return
        }
        // Error codes not listed below fall through to the readiness gate and coordination.
        if (message is LanMessage.Error) {
            when (message.body.code) {
                "ACCESS_REVOKED" -> {
                    lastWireNote = "acceso retirado por el director"
                    status = status.copy(note = "El director te ha retirado el acceso a la sesión")
                    publish()
                    onSessionEnded?.invoke(message.body.detail.ifBlank { "Acceso retirado" })
                    applyEffects(machine.onSessionEnd("Acceso retirado por el director"))
                    stopInternal()
                    return
                }
                "ADMISSION_REFUSED", "INVITATION_EXPIRED", "GRANT_INVALID", "NOT_APPROVED",
                "ADMISSION_REQUIRED", "INVITATION_INVALID" -> {
                    // Only a pending approval keeps the request open.
                    if (message.body.code != "NOT_APPROVED") pendingApproval = false
                    // The director's detail text is cut to 160 characters for the status note.
                    status = status.copy(note = message.body.detail.take(160))
                    publish()
                    return
                }
                else -> Unit
            }
        }
        // A State or Command before the machine reports ready is counted as "NO_AUTORIZADO", never
        // reaches the target, and gets a NOT_APPROVED error back when a link is open.
        if (machine.isReady == false &&
            (message is LanMessage.State || message is LanMessage.Command)
        ) {
            counters.countReceived("NO_AUTORIZADO")
            lastWireNote = "mensaje protegido antes de la aprobación (no aplicado)"
            status = status.copy(note = lastWireNote, counters = counters)
            publish()
            transport?.let {
                safeSend(
                    it,
                    LanCodec.encodeError(
                        newId(), deviceId, coordination.epoch, coordination.messagesSeen,
                        "NOT_APPROVED", "El dispositivo todavía no está aprobado"
                    ),
                    LanMessageType.ERROR
                )
            }
            return
        }
        logWire("COORD ${message.envelope.messageType}")
        lastWireNote = "rama COORDINACION: ${message.envelope.messageType}"
        handleCoordinationMessage(message)
    }

    // Handles only the session messages a participant expects. Request and acknowledgement types
    // addressed to directors only leave a note.
    private fun handleSessionMessage(carrier: LanMessage.Session) {
        val decoded = SessionCodec.decode(carrier.envelope)
        if (decoded is SessionDecodeResult.Rejected) {
            logWire("  DECODE RECHAZADO: ${decoded.reason}")
            lastWireNote = "decode RECHAZADO: ${decoded.reason}"
            status = status.copy(note = lastWireNote)
            publish()
            return
        }
        when (val sessionMessage = (decoded as SessionDecodeResult.Decoded).message) {
            is SessionMessage.JoinAccepted -> {
                logWire("  JOIN_ACCEPTED accepted=${sessionMessage.body.accepted} repo=${sessionMessage.body.repertoire != null}")
                lastWireNote = "JoinAccepted decodificado: accepted=${sessionMessage.body.accepted} " +
                    "repertorio=${sessionMessage.body.repertoire != null}"
                lastWireNote = "JOIN_ACCEPTED recibido: accepted=${sessionMessage.body.accepted} " +
                    "hashDelDirector=${sessionMessage.context.repertoireHash.take(12)} " +
                    "esperadoPorEsteDispositivo=${declaredRepertoireHash.take(12)} " +
                    "repertorio=${sessionMessage.body.repertoire != null}"
                // pendingApproval follows the director's pending flag, so a pending acceptance
                // keeps the request open.
                verifyStartedMillis = clock.nowMillis()
                pendingApproval = sessionMessage.body.pending
                // The grant is replaced only by a final acceptance with a non-blank grant; a
                // pending or refused reply keeps the previous one.
                if (sessionMessage.body.accepted && !sessionMessage.body.pending &&
                    sessionMessage.body.grant.isNotBlank()) grantToken = sessionMessage.body.grant
                // Promotes the endpoint for physical recovery only when the envelope's epoch
                // matches the context the machine holds before onJoinAccepted runs, or when the
                // machine has no context yet.
                if (sessionMessage.body.accepted && !sessionMessage.body.pending &&
                    esDeEstaEpoca(carrier.envelope)) promoverJoinAceptado()
                // The machine compares the director's hash with the hash declared when joining and
                // may return a VerifyRepertoire effect, which runs verifyAndReport within this
                // call.
                applyEffects(
                    machine.onJoinAccepted(
                        envelope = carrier.envelope,
                        body = sessionMessage.body,
                        expectedHash = declaredRepertoireHash,
                        directorContext = sessionMessage.context,
                    )
                )
            }

            is SessionMessage.JoinRequest -> {
                status = status.copy(note = "Un participante no recibe solicitudes de entrada")
                publish()
            }

            is SessionMessage.RepertoireAck -> {
                status = status.copy(note = "Un participante no recibe confirmaciones de repertorio")
                publish()
            }
            is SessionMessage.SessionEnd -> {
                Log.i(
                    "ObySession",
                    "DIAG SESSION_END_RECIBIDO de=${sessionMessage.envelope.deviceId} motivo='${sessionMessage.body.reason}' estadoAntes=${machine.lifecycle.name} rol=PARTICIPANTE",
                )
                // Effects first, then the callback, then stop, so the end message is processed
                // while the transport still exists.
                applyEffects(machine.onSessionEnd(sessionMessage.body.reason))
                onSessionEnded?.invoke(
                    sessionMessage.body.reason.ifBlank { "El director ha terminado la sesión" }
                )
                stopInternal()
                return
            }

            is SessionMessage.Unknown -> {
                logWire("  DESCONOCIDO: ${sessionMessage.reason}")
                status = status.copy(note = "Mensaje de sesión desconocido: ${sessionMessage.reason}")
                publish()
            }
        }
    }

    // Maps each coordination outcome to counters and a note. Only Handled outcomes reach apply,
    // and all of their effects share a single publish.
    private fun handleCoordinationMessage(message: LanMessage) {
        when (val outcome = coordination.onMessage(message)) {
            is SessionOutcome.Ignored -> {
                // Ignored coordination outcomes are counted as duplicates.
                counters.duplicatesIgnored += 1
                status = status.copy(note = outcome.reason, counters = counters)
                publish()
            }

            is SessionOutcome.Rejected -> {
                status = status.copy(note = "No atendido: ${outcome.reason}", counters = counters)
                publish()
            }

            is SessionOutcome.EpochChanged -> {
                status = status.copy(
                    note = "El director anuncia otra sesión (época ${outcome.to})"
                )
                publish()
            }

            is SessionOutcome.Handled -> {
                outcome.effects.forEach { apply(it) }
                status = status.copy(counters = counters)
                publish()
            }
        }
    }

    // Does not publish; the caller publishes once after applying all effects.
    private fun apply(effect: SessionEffect) {
        when (effect) {
            SessionEffect.Nothing -> Unit

            is SessionEffect.Record -> {
                status = status.copy(note = effect.text)
            }
            is SessionEffect.Reply -> {
                // Only ACK and ERROR replies are encoded. Any other reply type returns from apply
                // without sending anything.
                val text = when (effect.type) {
                    LanMessageType.ACK -> LanCodec.encodeAck(
                        messageId = newId(),
                        deviceId = deviceId,
                        sessionEpoch = coordination.epoch,
                        seq = coordination.messagesSeen,
                        ackedMessageId = effect.ackedMessageId ?: "",
                        accepted = effect.accepted,
                        note = effect.note,
                    )
                    LanMessageType.ERROR -> LanCodec.encodeError(
                        messageId = newId(),
                        deviceId = deviceId,
                        sessionEpoch = coordination.epoch,
                        seq = coordination.messagesSeen,
                        code = effect.errorCode ?: "ERROR",
                        detail = effect.note,
                    )
                    else -> return
                }
                transport?.let { safeSend(it, text, effect.type) }
            }

            is SessionEffect.ApplySnapshot -> {
                // A snapshot that cannot be converted, or that arrives before attachTarget, is
                // counted as stale rather than queued.
                val snapshot = effect.snapshot.toExecution(coordination.epoch, effect.seq)
                if (snapshot == null) {
                    counters.staleIgnored += 1
                    status = status.copy(counters = counters, note = "Estado no aplicable")
                    return
                }
                val motor = target
                if (motor == null) {
                    counters.staleIgnored += 1
                    status = status.copy(
                        counters = counters,
                        note = "Posición recibida sin motor local todavía",
                    )
                    return
                }
                motor.applyPosition(snapshot)
                status = status.copy(
                    counters = counters,
                    note = "Posición aplicada: ${snapshot.summary}",
                )
            }

            is SessionEffect.ApplyCommand -> {
                // Commands that cannot be converted to a session command are counted as stale and
                // not applied.
                val command = effect.command.toSession()
                if (command == null) {
                    counters.staleIgnored += 1
                    status = status.copy(counters = counters, note = "Orden no aplicable")
                    return
                }
                // Example: a command scheduled for a master time that maps to a local instant
                // still in the future is wrapped in SessionCommand.At. An unscheduled, unmappable
                // or already past instant gives null, and the command is applied immediately.
                val scheduledAt = scheduledLocalInstant(effect.command)
                val toApply = scheduledAt?.let { SessionCommand.At(it, command) } ?: command
                // With no target attached the command counts as not applied.
                val applied = target?.applyCommand(toApply) ?: false
                if (applied) counters.commandsApplied += 1
                marcar(
                    "DIAG PARTICIPANTE_ORDEN tipo=${effect.command.kind} aplicada=$applied " +
                        "comandosAplicados=${counters.commandsApplied}",
                )
                status = status.copy(
                    counters = counters,
                    note = if (applied) {
                        "Orden aplicada: ${effect.command.kind}"
                    } else {
                        "Orden no aplicada: ${effect.command.kind}"
                    },
                )
            }
        }
    }

    // Ignored lifecycle outcomes count as duplicates and Rejected ones as stale, mirroring
    // handleCoordinationMessage.
    private fun applyEffects(outcome: SessionLifecycleOutcome) {
        when (outcome) {
            is SessionLifecycleOutcome.Ignored -> {
                counters.duplicatesIgnored += 1
                status = status.copy(counters = counters, note = outcome.reason)
                publish()
            }
            is SessionLifecycleOutcome.Rejected -> {
                counters.staleIgnored += 1
                status = status.copy(counters = counters, note = "No atendido: ${outcome.reason}")
                publish()
            }
            is SessionLifecycleOutcome.Handled -> applyEffects(outcome.effects)
        }
    }

    // Sends need an open transport and are skipped otherwise. After all effects the lifecycle in
    // the status is overwritten from the machine, so the machine's final state wins over any
    // LifecycleChanged step, and one publish follows.
    private fun applyEffects(effects: List<SessionLifecycleEffect>) {
        effects.forEach { effect ->
            when (effect) {
                is SessionLifecycleEffect.Send -> {
                    transport?.let { safeSend(it, effect.text, effect.type) }
                }
                is SessionLifecycleEffect.LifecycleChanged -> {
                    status = status.copy(lifecycle = effect.to)
                }
                is SessionLifecycleEffect.Record -> {
                    status = status.copy(note = effect.text)
                }
                is SessionLifecycleEffect.VerifyRepertoire -> verifyAndReport(effect)
            }
        }
        status = status.copy(lifecycle = machine.lifecycle, counters = counters)
        publish()
    }

    // Called from inside applyEffects, so it nests. It feeds the verification result back into the
    // machine, and that inner applyEffects publishes before the outer loop goes on.
    private fun verifyAndReport(effect: SessionLifecycleEffect.VerifyRepertoire) {
        val inicio = clock.nowMillis()
        // A throwing verifier becomes a failed verification carrying the exception message, so the
        // machine always receives a result.
        val outcome = runCatching { verifier.verify(effect.payload, effect.expectedHash) }
            .getOrElse { RepertoireVerification.failed("No se pudo verificar el repertorio: ${it.message}") }
        val duracion = clock.nowMillis() - inicio
        note("verificacion: ok=${outcome.isOk} motivo=${outcome.failureReason}")
        logWire("  VERIFICACION ok=${outcome.isOk} motivo=${outcome.failureReason.take(120)}")
        if (outcome.isOk) {
            counters.repertoireTransfers += 1
            counters.repertoireVerified += 1

            repertoire = SessionRepertoire(
                contentHash = outcome.verifiedHash,
                payload = effect.payload,
                sessionId = SessionId(effect.sessionId),
                eventId = EventId(effect.eventId),
                epoch = SessionEpoch(effect.epoch),
            )
        } else counters.repertoireRefused += 1
        // The status shows the verified hash, or the expected hash when verification produced
        // none. Payload size is its default-charset byte count.
        status = status.copy(
            repertoireBytes = effect.payload.toByteArray().size,
            repertoireHash = outcome.verifiedHash.ifEmpty { effect.expectedHash },
            verifyMillis = duracion,
            counters = counters,
        )
        applyEffects(machine.onRepertoireVerified(outcome.verifiedHash, outcome.failureReason))
        // Example: join at 1_000 ms and ready at 1_850 ms gives joinMillis 850. joinStartedMillis
        // is set only by join, and 0 means it was never set.
        if (machine.isReady && outcome.isOk) {
            // Time from the join request until the participant is ready.
            val joinToReadyMillis = joinStartedMillis
                .takeIf { it > 0L }
                ?.let { clock.nowMillis() - it }
            if (joinToReadyMillis != null) {
                status = status.copy(joinMillis = joinToReadyMillis)
            }
            repertoire?.let { onRepertoireReady?.invoke(it) }
        }
    }

    // Pings only while a link is open: every 250 ms until the clock settles, then every 1_500 ms.
    // Example: settled, last ping at 10_000 and now 11_200, so 1_200 < 1_500 and nothing is sent.
    private fun driveClockExchange(now: Long) {
        val link = transport ?: return
        val interval = if (sessionClock.isSettled) CLOCK_PING_STEADY_MS else CLOCK_PING_FAST_MS
        if (now - lastClockPingMillis < interval) return
        lastClockPingMillis = now
        val t1 = sessionClock.pingSent()
        safeSend(
            link,
            LanCodec.encodeClockPing(newId(), deviceId, coordination.epoch, coordination.messagesSeen, t1),
            LanMessageType.CLOCK_PING,
        )
    }

    // Publishes only when the pong produced a sample and the clock has settled; earlier pongs only
    // update lastWireNote.
    private fun onClockPong(pong: WireClockPong) {
        val sample = sessionClock.pongReceived(pong.t1, pong.t2, pong.t3)
        lastWireNote = "reloj: ${sessionClock.report()}"
        if (sample != null && sessionClock.isSettled) {
            Log.i(
                "ObySession",
                "DIAG RELOJ ${sessionClock.report()} tarde=$lateScheduledCommands puntuales=$onTimeScheduledCommands",
            )
            status = status.copy(note = "Reloj de la sesión: ${sessionClock.report()}")
            publish()
        }
    }

    // A master time of zero or below means the command is not scheduled and is not counted. A
    // failed mapping or a local instant at or before now counts as late.
    private fun scheduledLocalInstant(wire: WireCommand): Long? {
        if (wire.atMasterNanos <= 0L) return null
        val local = sessionClock.masterToLocal(wire.atMasterNanos)
        if (local == null) { lateScheduledCommands += 1; return null }
        if (local <= nanoseconds.nanoTime()) { lateScheduledCommands += 1; return null }
        onTimeScheduledCommands += 1
        return local
    }

    // Disabled when autoHeartbeat is false, in which case beat must be driven externally. Each
    // iteration's exceptions are swallowed, so one failing beat does not stop the loop.
    private fun startHeartbeatLoop() {
        if (!autoHeartbeat) return
        val generation = ++heartbeatGeneration
        thread(isDaemon = true, name = "oby-session-part-beat") {
            while (running.get() && generation == heartbeatGeneration) {
                runCatching { beat() }
                Thread.sleep(250L)
            }
        }
    }

    // One heartbeat step. It pings the clock, derives and publishes connection state, then either
    // drives physical recovery when the link is gone, or marks degradation and recovery from
    // silence, or rebuilds discovery before a join.
    internal fun beat() {
        val now = clock.nowMillis()
        val silence = now - lastActivityMillis
        val open = transport != null
        driveClockExchange(now)
        // An open link that has not received anything since it opened is still reconnecting.
        val live = if (open && counters.received <= recepcionesAlAbrir)
            // HeartbeatPolicy maps silence and channel openness to a state; the status is
            // published only when that state changes.
            ConnectionState.RECONNECTING else policy.stateFor(silence, channelOpen = open)
        if (status.connection != live) {
            status = status.copy(connection = live)
            publish()
        }
        // The machine is marked degraded on each beat without a link, and the pre-join discovery
        // rebuild is skipped while physical recovery is in charge.
        if (!open && running.get() && reconnectionEnabled && haTenidoEnlace) {
            applyEffects(machine.markDegraded("Sin enlace con el director; la música sigue"))
            intentarRecuperacionFisica(now)
            return
        }
        // Example: last activity at 20_000 and now 26_500 gives 6_500 ms of silence, at least
        // 6_000, so the session is marked degraded even though the link is open.
        if (open && silence >= DEGRADED_SILENCE_MILLIS) {
            applyEffects(machine.markDegraded("Sin noticias del director durante $silence ms"))
            return
        } else if (open && silence < DEGRADED_SILENCE_MILLIS &&
            machine.lifecycle == SessionLifecycle.DEGRADED) {
            // Recovery is counted once per exit from DEGRADED, when traffic resumes within the
            // silence limit.
            counters.reconnections += 1
            applyEffects(machine.markRecovered("Coordinación recuperada"))
        }
        reconstruirDescubrimientoAntesDeEntrarSiToca(now)
    }

    private val counters = SessionCounters()

    // Restarts discovery before any join, only when a loss was flagged and the list is empty,
    // waiting a growing delay between restarts. Returns true only when it restarted. The loss flag
    // is not cleared here, so restarts continue until onFound clears it.
    internal fun reconstruirDescubrimientoAntesDeEntrarSiToca(now: Long): Boolean {
        val estado = machine.lifecycle
        val listaAntes = discovery.discovered.size
        val esperas = ESPERAS_ANTES_DE_ENTRAR_MILLIS
        // The step is capped at the last index. Example: step 0 waits 2_000 ms, step 1 waits
        // 10_000 ms, and from step 4 on every wait is 60_000 ms.
        val escalon = escalonAntesDeEntrar.coerceAtMost(esperas.size - 1)
        val esperaPrevista = esperas[escalon]
        val desdeUltimoReinicio = now - ultimoReinicioAntesDeEntrarMillis
        if (!running.get()) {
            traza("ANTES_DE_ENTRAR no toca: el participante no esta en marcha")
            return false
        }
        if (estado != SessionLifecycle.CREATED) {
            traza("ANTES_DE_ENTRAR no toca: el ciclo es $estado (ya se ha pedido entrar)")
            return false
        }
        if (!perdidaAntesDeEntrar) return false
        if (listaAntes > 0) {
            traza("ANTES_DE_ENTRAR no toca: la lista ya tiene $listaAntes sesion(es)")
            return false
        }
        // The wait counts from the previous restart. ultimoReinicioAntesDeEntrarMillis starts at
        // 0, so the first restart is not delayed by any earlier restart.
        if (desdeUltimoReinicio < esperaPrevista) {
            traza("ANTES_DE_ENTRAR espera: faltan ${esperaPrevista - desdeUltimoReinicio} ms (escalon=$escalon)")
            return false
        }
        ultimoReinicioAntesDeEntrarMillis = now
        escalonAntesDeEntrar += 1
        val numeroIntento = escalonAntesDeEntrar
        marcar("DESCUBRIMIENTO_REHECHO_ANTES_DE_ENTRAR intento=$numeroIntento espera=$esperaPrevista")
        traza("ANTES_DE_ENTRAR REHACE LA BUSQUEDA intento=$numeroIntento espera=$esperaPrevista")
        discovery.stop()
        discovery.start(oyenteDeDescubrimiento())
        status = status.copy(
            connection = ConnectionState.DISCOVERING,
            note = "Buscando otra vez 'SelvaDex Session' en la red local",
        )
        publish()
        return true
    }

    // Trace lines are written only when the LAN_DISCOVERY_TRACE tag is loggable at INFO.
    private fun traza(mensaje: String) {
        if (Log.isLoggable("LAN_DISCOVERY_TRACE", Log.INFO)) Log.i("LAN_DISCOVERY_TRACE", "PARTICIPANTE $mensaje")
    }

    // Stores the endpoint and context of an accepted join for physical recovery and gives that
    // endpoint a fresh set of attempts.
    private fun promoverJoinAceptado() {
        sesionPendiente?.let { ultimaSesionBuena = it }
        machine.context?.let { ultimoContextoBueno = it }
        intentosFisicosDelEndpoint = 0
    }

    private fun esDeEstaEpoca(envelope: LanEnvelope): Boolean {
        val expected = machine.context ?: return true
        return envelope.sessionEpoch == expected.epoch
    }

    // Needs no reconnect in flight, a retained endpoint and context, an endpoint with attempts
    // left or re-armed by evaluarRediscovery, and a full reconnect interval since the last
    // attempt. The connect and join then run on the dispatch thread.
    private fun intentarRecuperacionFisica(now: Long) {
        if (reconectandoFisico) { marcar("PHYSICAL_RECONNECT_BLOCKED_IN_FLIGHT", alDiario = false); return }
        val retenida = ultimaSesionBuena ?: return
        val context = ultimoContextoBueno ?: return
        val intervalo = policy.reconnectIntervalMillis
        // Example: after three failed attempts the endpoint counts as spent, and only
        // evaluarRediscovery can re-arm it by resetting the counter.
        val endpointVigente = intentosFisicosDelEndpoint < MAX_INTENTOS_FISICOS ||
            evaluarRediscovery(now, retenida, intervalo)
        if (!endpointVigente) return
        if (now - ultimoIntentoFisicoMillis < intervalo) return
        // Re-read because evaluarRediscovery may just have replaced the retained endpoint with one
        // found on a new port.
        val endpoint = ultimaSesionBuena ?: retenida
        val contextoActual = ultimoContextoBueno ?: context
        // Set before dispatching and cleared in finally on the worker, so overlapping beats are
        // blocked until the worker finishes.
        reconectandoFisico = true
        ultimoIntentoFisicoMillis = now
        marcar("PHYSICAL_RECONNECT_ATTEMPT ${++intentosFisicosDelEndpoint}/$MAX_INTENTOS_FISICOS endpoint=${endpoint.host}:${endpoint.port}")
        // The machine is reset and the endpoint is recorded as pending before the link opens, so a
        // later accepted join promotes this endpoint again.
        dispatch {
            try {
                machine.resetForRetry()
                sesionPendiente = endpoint
                openLink(endpoint)
                pendingApproval = true
                applyEffects(machine.joinRequest(contextoActual, invitationProof(), fingerprintHex(), grantToken))
                marcar("PHYSICAL_RECONNECT_TRANSPORT_OK")
            } catch (e: Throwable) {
                transport = null
                marcar("PHYSICAL_RECONNECT_FAILED ${e.message ?: e::class.simpleName}")
            } finally {
                if (intentosFisicosDelEndpoint >= MAX_INTENTOS_FISICOS) {
                    marcar("PHYSICAL_RECONNECT_ENDPOINT_EXHAUSTED")
                }
                reconectandoFisico = false
            }
        }
    }

    // Returns true when the retained endpoint deserves new attempts. It checks at most once per
    // reconnect interval. Only the port is compared, so a changed host on the same port follows
    // the same-endpoint branches.
    private fun evaluarRediscovery(
        now: Long,
        retenida: DiscoveredSession,
        intervalo: Long,
    ): Boolean {
        if (now - ultimoRediscoveryMillis < intervalo) return false
        ultimoRediscoveryMillis = now
        val encontrada = discovery.discovered.firstOrNull { it.serviceName == retenida.serviceName }
        // The service is not listed, so discovery is restarted, subject to its own 10 s limit, and
        // no attempt is allowed this time.
        if (encontrada == null) {
            marcar("PHYSICAL_REDISCOVERY_NOT_FOUND")
            reconstruirDescubrimientoSiToca(now)
            return false
        }
        if (encontrada.port != retenida.port) {
            marcar("PHYSICAL_REDISCOVERY_FOUND")
            ultimaSesionBuena = encontrada
            intentosFisicosDelEndpoint = 0
            return true
        }
        // After a discovery restart the same endpoint is re-armed once; the flag is consumed here.
        if (descubrimientoReconstruido) {
            descubrimientoReconstruido = false
            marcar("PHYSICAL_REDISCOVERY_REARMED_SAME_ENDPOINT endpoint=${encontrada.host}:${encontrada.port}")
            intentosFisicosDelEndpoint = 0
            return true
        }
        // Otherwise the same endpoint is re-armed only once 30_000 ms have passed since the last
        // physical attempt.
        if (now - ultimoIntentoFisicoMillis < RENOVACION_DEL_ENDPOINT_MILLIS) return false
        marcar("PHYSICAL_REDISCOVERY_RENEWED_SAME_ENDPOINT endpoint=${encontrada.host}:${encontrada.port}")
        intentosFisicosDelEndpoint = 0
        return true
    }

    // At most one restart per 10_000 ms. A null last-restart time means the first call always
    // restarts and sets the flag that evaluarRediscovery consumes.
    private fun reconstruirDescubrimientoSiToca(now: Long) {
        val ultimo = ultimoReinicioDeDescubrimientoMillis
        if (ultimo != null && now - ultimo < REINICIO_DESCUBRIMIENTO_MILLIS) return
        ultimoReinicioDeDescubrimientoMillis = now
        descubrimientoReconstruido = true
        marcar("PHYSICAL_REDISCOVERY_RESTART")
        discovery.stop()
        discovery.start(oyenteDeDescubrimiento())
    }

    // With alDiario false the mark goes only to registrarMarca, which keeps per-beat "blocked"
    // marks out of the 24-line wire trail.
    private fun marcar(marca: String, alDiario: Boolean = true) {
        registrarMarca(marca)
        if (alDiario) logWire(marca)
    }

    private fun helloMessage(): String = LanCodec.encodeHello(
        messageId = newId(),
        deviceId = deviceId,
        sessionEpoch = 0,
        seq = 0,
        role = LanRole.PARTICIPANT,
        label = deviceLabel,
    )

    // A failed write marks the session degraded instead of throwing, and the sent counter counts
    // only successful writes.
    private fun safeSend(tcp: LanTransport, text: String, type: LanMessageType) {
        try {
            tcp.send(text)
            counters.countSent(type.name)
        } catch (cause: Throwable) {
            applyEffects(machine.markDegraded("No se pudo escribir: ${cause.message}"))
        }
    }

    // Updates the note without publishing; the next publish carries it.
    private fun note(text: String) {
        lastWireNote = text
        status = status.copy(note = text)
    }

    // The callback runs on whichever thread changed the status: caller, transport reader,
    // heartbeat or dispatch thread.
    private fun publish() {
        onStatusChanged?.invoke(status)
    }
    private fun newId(): String = UUID.randomUUID().toString()

    private companion object {
        const val HIJO_DE_RECONEXION = "oby-session-part-reconnect"
        // Physical reconnect attempts allowed per endpoint before rediscovery must re-arm it.
        const val MAX_INTENTOS_FISICOS = 3
        // Minimum time since the last physical attempt before an endpoint that is still listed at
        // the same port is given new attempts.
        const val RENOVACION_DEL_ENDPOINT_MILLIS = 30_000L
        // Minimum gap between discovery restarts made during physical recovery.
        const val REINICIO_DESCUBRIMIENTO_MILLIS = 10_000L
        // Silence on an open link at or above this many milliseconds marks the session degraded.
        const val DEGRADED_SILENCE_MILLIS = 6_000L

        // Clock ping pacing before and after SessionClock reports itself settled.
        const val CLOCK_PING_FAST_MS = 250L
        const val CLOCK_PING_STEADY_MS = 1_500L

        // Back-off steps for rebuilding discovery while the session has not been joined yet.
        val ESPERAS_ANTES_DE_ENTRAR_MILLIS = longArrayOf(2_000L, 10_000L, 20_000L, 40_000L, 60_000L)
    }
}
