package dev.selvadex.app.session

import android.util.Log

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory

import dev.selvadex.application.live.LiveOpenResult
import dev.selvadex.application.live.LiveSession
import dev.selvadex.application.live.LiveState
import dev.selvadex.application.live.MedidorDeMetronomo
import dev.selvadex.application.live.SessionCommand
import dev.selvadex.application.session.RepertoireOutcome
import dev.selvadex.application.session.SessionLifecycle
import dev.selvadex.application.session.SessionRepertoire
import dev.selvadex.application.session.SessionRepertoireBuilder
import dev.selvadex.application.session.HashOnlySessionId
import dev.selvadex.domain.identity.EventId
import dev.selvadex.domain.identity.SessionEpoch
import dev.selvadex.network.discovery.DiscoveredSession
import dev.selvadex.network.protocol.ConnectionState
import dev.selvadex.network.protocol.WireSessionContext
import dev.selvadex.network.security.SessionPassphrase
import dev.selvadex.network.session.SessionMasterSession
import dev.selvadex.network.session.SessionParticipantSession
import dev.selvadex.network.session.SessionStatus

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Orquesta el flujo de sesión simultánea:
 *
 *  1. Si el usuario **dirige**, se crea una sesión con el concierto elegido y su motor local;
 *     las órdenes se aplican en ese motor y se reparten a los participantes.
 *  2. Si **se une**, se busca la sesión en la red local, se entra con la contraseña que da
 *     quien dirige y, al recibir el repertorio verificado, se abre el motor local con él.
 */
class SessionViewModel(private val deps: SessionDependencies) : ViewModel() {

    private val _state = MutableStateFlow(SessionUiState())
    val state: StateFlow<SessionUiState> = _state.asStateFlow()

    private val gateway = SessionGateway(deps)

    // ── Sesión en vuelo ────────────────────────────────────────────────────────────────
    private var master: SessionMasterSession? = null
    private var participant: SessionParticipantSession? = null
    private var targetSession: DiscoveredSession? = null
    private var live: LiveSession? = null
    private var loop: Job? = null
    private var lastProjection: LiveState? = null

    private val metro = MedidorDeMetronomo(false)

    /** Último hash del director con el que el reintento terminó bien; no se vuelve a reintentar. */
    private var lastLearnedHash = ""

    /** Hash que se está intentando recuperar ahora y cuántos intentos lleva. */
    private var hashEnRecuperacion = ""

    init {
        _state.value = _state.value.copy(permissionReport = gateway.permissionReport())
        loadEvents()
    }

    /** Catálogo persistido de este dispositivo. */
    private fun loadEvents() {
        viewModelScope.launch {
            val events = runCatching { deps.repertoire.eventSummaries() }.getOrDefault(emptyList())
            val selected = _state.value.selectedEventId ?: events.firstOrNull()?.id?.value
            val choices = events.map { EventChoice(it.id.value, it.title, it.itemCount) }
            _state.value = _state.value.copy(
                events = choices,
                selectedEventId = selected,
                sessionName = nombreInicialPara(selected, choices)
            )
        }
    }

    /** Nombre de sesión propuesto: el que ya haya escrito el usuario o el título del concierto. */
    private fun nombreInicialPara(elegido: String?, eventos: List<EventChoice>): String {
        val actual = _state.value.sessionName
        if (actual.isNotBlank()) return actual
        // The proposed name is limited to 36 characters, the same limit setSessionName enforces.
        return eventos.firstOrNull { it.id == elegido }?.title.orEmpty().take(36)
    }

    // ── Intenciones ────────────────────────────────────────────────────────────────────

    fun selectRole(role: SessionRoleChoice) {
        // El rol se elige una vez.
        if (_state.value.role != SessionRoleChoice.NONE) return
        _state.value = _state.value.copy(role = role)
        log(if (role == SessionRoleChoice.DIRECTOR) "Vas a dirigir" else "Vas a entrar como músico")
    }

    fun selectEvent(id: String) {
        val title = _state.value.events.firstOrNull { it.id == id }?.title.orEmpty()
        _state.value = _state.value.copy(
            selectedEventId = id,
            sessionName = _state.value.sessionName.ifBlank { title.take(36) }
        )
    }

    /**
     * Vuelve a la elección de rol. Solo se permite mientras no hay ninguna sesión creada o
     * unida; la selección de concierto se conserva.
     */
    fun resetRole() {
        // Once a session exists, its status is non-null and the role stays locked until
        // closeEverything clears it.
        if (_state.value.status != null) return
        _state.value = _state.value.copy(
            role = SessionRoleChoice.NONE,
            error = null,
            log = emptyList()
        )
    }

    fun setSessionName(value: String) {
        _state.value = _state.value.copy(sessionName = value.take(36))
    }

    fun setSessionPasswordInput(value: String) {
        _state.value = _state.value.copy(error = null, sessionPasswordInput = value)
    }

    /** El director acepta o rechaza el dispositivo que ha pedido entrar. */
    fun approve(fingerprint: String) { master?.approve(fingerprint) }
    fun reject(fingerprint: String) { master?.reject(fingerprint) }

    /** El director retira a un músico ya aceptado en la sesión. */
    fun revoke(deviceId: String) { master?.revoke(deviceId) }

    /** El director cambia la contraseña de la sesión. */
    fun regeneratePassword() { master?.regeneratePassword() }

    // ── Director: crear ────────────────────────────────────────────────────────────────

    fun createSession() {
        // The busy flag stops a second tap from preparing a second director session while the
        // first is still being set up.
        if (_state.value.isBusy) return
        // The snapshot passed to prepareDirector fixes the name and password at tap time, so later
        // edits do not change the session being created.
        val snapshot = _state.value
        val eventId = snapshot.selectedEventId ?: run {
            _state.value = snapshot.copy(error = "Elige un concierto antes de crear la sesión")
            return
        }
        if (snapshot.sessionName.isBlank()) {
            _state.value = snapshot.copy(error = "Ponle un nombre a la sesión para que los demás la reconozcan")
            return
        }
        // Se valida aquí para avisar rápido antes de preparar nada.
        SessionPassphrase.validate(snapshot.sessionPasswordInput)?.let { problem ->
            _state.value = snapshot.copy(error = problem.message())
            return
        }
        _state.value = snapshot.copy(isBusy = true, error = null, log = emptyList())

        viewModelScope.launch {
            val prepared = prepareDirectorFor(eventId, snapshot)

            when (prepared) {
                is DirectorPreparation.EventMissing -> {
                    _state.value = _state.value.copy(isBusy = false, error = "Ese concierto ya no existe")
                }
                is DirectorPreparation.Failed -> {
                    _state.value = _state.value.copy(isBusy = false, error = prepared.reason)
                }
                is DirectorPreparation.Ready -> {
                    live = prepared.live
                    master = prepared.master
                    // The sessions call back from their network threads; the state is written on
                    // the main thread only, so that no write overwrites another. After
                    // closeEverything a late status is ignored, as a late repertoire is.
                    master?.onStatusChanged = { status ->
                        viewModelScope.launch { if (master != null) publish(status) }
                    }
                    deps.audio.metronomeEnabled = true
                    deps.audio.cuesEnabled = true
                    log("Sesión creada · repertorio ${prepared.repertoire.shortHash}… (${prepared.repertoire.sizeBytes} B)")
                    _state.value = _state.value.copy(
                        isBusy = false,
                        status = prepared.master.status,
                        live = prepared.live.conductor.currentState(),
                        eventTitle = prepared.live.event.title,
                        repertoireHash = prepared.repertoire.contentHash,
                        repertoireBytes = prepared.repertoire.sizeBytes
                    )
                    startLoop()
                }
            }
        }
    }

    // ── Músico: buscar, verificar, entrar ─────────────────────────────────────────────

    /**
     * Búsqueda bajo demanda: la dispara la pulsación del músico. Si el participante ya
     * existe, se intenta rehacer su búsqueda.
     */
    fun startSearching() {
        // With an existing participant, only its search is restarted. Nothing else is rebuilt, and
        // the method returns whether or not the restart happened.
        participant?.let {
            if (_state.value.isBusy) return
            if (it.restartSearch()) {
                log("Buscando sesiones otra vez…")
                trazaDeBusqueda { "BUSQUEDA REHECHA: el musico ha vuelto a pulsar «Buscar sesiones»" }
                _state.value = _state.value.copy(status = it.status, error = null)
            } else {
                trazaDeBusqueda { "BUSQUEDA NO REHECHA: el ciclo ya no es CREATED" }
            }
            return
        }
        _state.value = _state.value.copy(
            isBusy = true, error = null, log = emptyList()
        )

        // Callbacks are wired before the loop starts, so status, repertoire and end events from
        // the new participant are not missed.
        val started = gateway.prepareParticipant()
        participant = started.participant
        participant?.onStatusChanged = { status ->
            viewModelScope.launch { if (participant != null) publish(status) }
        }
        participant?.onRepertoireReady = ::onRepertoireReady
        participant?.onSessionEnded = { reason -> viewModelScope.launch { onSessionEnded(reason) } }

        log("Buscando sesiones en la red local…")
        trazaDeBusqueda { "BUSQUEDA ARRANCADA: se construye el participante y su descubrimiento" }
        _state.value = _state.value.copy(isBusy = false, status = started.participant.status)

        startLoop()
    }

    /** Traza de la búsqueda por su propia etiqueta de logcat, solo si está habilitada. */
    private fun trazaDeBusqueda(mensaje: () -> String) {
        if (android.util.Log.isLoggable(etiquetaDeBusqueda, android.util.Log.INFO)) {
            android.util.Log.i(etiquetaDeBusqueda, mensaje())
        }
    }
    // Tag de búsqueda (constante) y tag de reintento (constante).
    private val etiquetaDeBusqueda = "LAN_DISCOVERY_TRACE"
    private val etiquetaDeReintento = "LAN_RETRY_TRACE"
    private val MAX_INTENTOS_REJOIN = 3

    /** La pantalla de sesión vuelve a estar visible. */
    fun onScreenResumed() {
        participant?.onScreenResumed()
    }

    /** El músico solicita entrar en una sesión concreta del listado. */
    fun join(session: DiscoveredSession) {
        val joiningParticipant = participant ?: return
        val password = _state.value.sessionPasswordInput
        if (password.isBlank()) {
            _state.value = _state.value.copy(error = "Escribe la contraseña de la sesión que te da quien dirige")
            return
        }
        // Se entrega la contraseña antes de pedir la entrada; si se rechaza, se avisa al momento.
        if (!joiningParticipant.setSessionPassword(password)) {
            _state.value = _state.value.copy(
                error = joiningParticipant.status.note.ifBlank { "La contraseña no es válida" }
            )
            return
        }
        // Solo se entra en sesiones que anuncian la versión 3 del protocolo.
        session.protocolVersion?.let { version ->
            if (version != 3) {
                _state.value = _state.value.copy(
                    error = "Esa sesión usa otra versión de SelvaDex y no admite el modo seguro. " +
                        "Actualiza los dos dispositivos."
                )
                return
            }
        }
        if (session.protocolVersion == null) {
            _state.value = _state.value.copy(
                error = "No se ha podido comprobar la versión de esa sesión. " +
                    "Actualiza los dos dispositivos antes de entrar."
            )
            return
        }
        // The chosen session is kept so retryWithLearnedHash can rejoin the same service later.
        targetSession = session
        viewModelScope.launch {
            val advertised = buildAdvertisedContext(session)
            log("Entrando en «${session.serviceName}»${advertised.suffix}")
            withContext(Dispatchers.IO) {
                joiningParticipant.join(session, advertised.context)
            }
            // Si la entrada no arrancó, el participante sigue en CREATED con una nota: se muestra.
            val resulting = joiningParticipant.status
            // A status that is still CREATED with a note means the join never started, and that
            // note is the only explanation available.
            if (resulting.lifecycle == SessionLifecycle.CREATED && resulting.note.isNotBlank()) {
                _state.value = _state.value.copy(error = resulting.note)
            }
        }
    }

    /**
     * El `SessionContext` con el que un músico se anuncia: el concierto elegido y el hash
     * de su repertorio local, o un contexto vacío si no se puede preparar.
     */
    private suspend fun buildAdvertisedContext(session: DiscoveredSession): AdvertisedContext {
        // Without a selected event, the musician announces an empty context: a blank event id and
        // a blank hash.
        val eventId = _state.value.selectedEventId?.let(::EventId)
            ?: return AdvertisedContext(emptyContext(session), " sin concierto elegido")
        // The engine is opened only to check that this device has the event. It is released after
        // the repertoire is built, whatever the build result.
        val opened = deps.sessions.open(
            eventId = eventId,
            audio = deps.audio,
            deviceId = deps.deviceId
        )
        if (opened !is LiveOpenResult.Ready) {
            return AdvertisedContext(emptyContext(session), " · este dispositivo no tiene ese concierto")
        }
        val sessionId = HashOnlySessionId
        // The repertoire is built with the shared HashOnlySessionId and epoch 1, so only its
        // content hash matters for the announcement.
        val built = SessionRepertoireBuilder(deps.events, deps.songs, deps.medleys, deps.codec)
            .build(eventId, sessionId, SessionEpoch(1))
        // El motor abierto solo servía para preparar el repertorio: se libera.
        runCatching { opened.session.conductor.release() }
        return when (built) {
            is RepertoireOutcome.Ready -> AdvertisedContext(
                WireSessionContext(
                    sessionId = session.serviceName,
                    eventId = eventId.value,
                    epoch = 1L,
                    repertoireHash = built.repertoire.contentHash
                ),
                " con tu repertorio ${built.repertoire.shortHash}…"
            )
            is RepertoireOutcome.Failed -> AdvertisedContext(
                emptyContext(session),
                " · no se pudo preparar tu repertorio local"
            )
        }
    }

    private fun emptyContext(session: DiscoveredSession): WireSessionContext =
        WireSessionContext(
            sessionId = session.serviceName,
            eventId = "",
            epoch = 1L,
            repertoireHash = ""
        )

    /** Un repertorio recibido y verificado: se abre el motor local con él. */
    private fun onRepertoireReady(received: SessionRepertoire) {
        viewModelScope.launch {
            // After closeEverything the participant is null, and a repertoire arriving late is
            // ignored.
            val participant = participant ?: return@launch
            log("Repertorio verificado (${received.shortHash}…). Abriendo el motor local…")
            // The current live session is passed so the gateway can deal with an engine that is
            // already open before opening the new one.
            when (val opened = gateway.openVerifiedRepertoire(participant, received, live)) {
                is LiveOpenResult.Ready -> {
                    live = opened.session
                    deps.audio.metronomeEnabled = true
                    deps.audio.cuesEnabled = true
                    _state.value = _state.value.copy(
                        live = opened.session.conductor.currentState(),
                        eventTitle = opened.session.event.title,
                        repertoireHash = received.contentHash,
                        repertoireBytes = received.sizeBytes,
                        error = null,
                        isRelearning = false
                    )
                    log("Motor local listo: ${opened.session.itemCount} elemento(s) en el Timeline")
                    startLoop()
                }
                is LiveOpenResult.NotFound -> {
                    _state.value = _state.value.copy(
                        error = "El repertorio está verificado, pero este dispositivo no ha " +
                            "podido guardar el concierto recibido. Estarás en la sesión, pero " +
                            "no podrás tocar tu parte aquí.",
                        isRelearning = false
                    )
                    log("Repertorio verificado que no se ha podido importar: no se puede ejecutar aquí")
                }
                is LiveOpenResult.NotExecutable -> {
                    _state.value = _state.value.copy(
                        error = "El repertorio recibido no es ejecutable: ${opened.reason}",
                        isRelearning = false
                    )
                    log("Repertorio recibido no ejecutable")
                }
            }
        }
    }

    private fun onSessionEnded(reason: String) {
        log("El director ha terminado la sesión: $reason")
        // Only the loop stops here. The participant and the engine stay in place until the
        // musician leaves.
        stopLoop()
    }

    /** Traza del reintento por su propia etiqueta de logcat, solo si está habilitada. */
    private fun trazaDeReintento(mensaje: () -> String) {
        if (android.util.Log.isLoggable(etiquetaDeReintento, android.util.Log.INFO)) {
            android.util.Log.i(etiquetaDeReintento, mensaje())
        }
    }

    /** Intentos hechos sobre `hashEnRecuperacion`. */
    private var intentosRejoin = 0

    /** Número de bucles arrancados; identifica cada bucle en las trazas `LAN_RETRY_TRACE`. */
    private var loopsArrancados = 0

    /**
     * Reintento de la entrada con el hash de repertorio aprendido del director.
     *
     * Se intenta una vez por hash nuevo y, como mucho, `MAX_INTENTOS_REJOIN` veces si falla;
     * un hash con el que el reintento terminó bien no vuelve a intentarse.
     */
    private suspend fun retryWithLearnedHash() {
        val participant = participant ?: return
        val session = targetSession ?: return
        val status = participant.status
        // A connected and READY participant never retries, even if the director's hash differs
        // from the local one.
        if (status.connection == ConnectionState.CONNECTED &&
            status.lifecycle == SessionLifecycle.READY
        ) return // sesión funcionando: no hay nada que reintentar

        val learned = participant.learnedDirectorHash
        trazaDeReintento {
            "RETRY_ENTER learned='${participant.learnedDirectorHash.take(12)}' " +
                "learnedEventId='${participant.learnedDirectorEventId}' " +
                "lastLearnedHash='${lastLearnedHash.take(12)}' thread=${Thread.currentThread().name}"
        }
        // A learned hash blocks further retries in three cases: it is still empty, it already
        // produced a successful rejoin (it equals lastLearnedHash), or it is the hash under
        // recovery and has used all MAX_INTENTOS_REJOIN attempts. For example, hash A failing
        // three times stops retries until the director announces a different hash.
        val yaConsumido = learned.isNotEmpty() && learned == lastLearnedHash
        val hanAgotadoLosIntentos =
            learned == hashEnRecuperacion && intentosRejoin >= MAX_INTENTOS_REJOIN
        if (learned.isEmpty() || yaConsumido || hanAgotadoLosIntentos) {
            trazaDeReintento {
                "RETRY_GUARD_BLOCKED reason=" +
                    if (learned.isEmpty()) "EMPTY"
                    else if (yaConsumido) "YA_CONSUMIDO" else "INTENTOS_AGOTADOS"
            }
            return // sin hash aún, ya consumido o sin intentos
        }
        // A new hash from the director restarts the count. If A has failed three times and B
        // arrives, B gets three attempts of its own and A's exhausted count no longer matters.
        if (learned != hashEnRecuperacion) {
            hashEnRecuperacion = learned
            intentosRejoin = 0
        }
        // The counter goes up before the rejoin is tried, so a rejoin that throws or returns false
        // has still used one of the three attempts.
        android.util.Log.i(etiquetaDeReintento, "RETRY_GUARD_PASSED intento=${++intentosRejoin}/$MAX_INTENTOS_REJOIN")
        // Si el director no dio concierto, se usa el elegido aquí (o vacío).
        val eventId = participant.learnedDirectorEventId.orEmpty()
            .ifBlank { _state.value.selectedEventId.orEmpty() }

        _state.value = _state.value.copy(isRelearning = true)
        log("Este dispositivo tiene otro repertorio: se reintenta con el del director (${learned.take(12)}…)")

        android.util.Log.i("LAN_RETRY_TRACE", "REJOIN_START learned='${learned.take(12)}' eventId='$eventId' session='${session.serviceName}' thread=${Thread.currentThread().name}")
        // A thrown failure becomes false, just like an unsuccessful rejoin. Neither case touches
        // lastLearnedHash, so the same hash is retried on the next loop pass until its attempts
        // run out.
        val completaElReintento = try {
            withContext(Dispatchers.IO) { RetryWithLearnedHashAction(participant, session, eventId, learned)() }
        } catch (t: Throwable) {
            // El fallo no consume el hash: cuenta como intento y podrá reintentarse.
            android.util.Log.w(
                "LAN_RETRY_TRACE",
                "REJOIN_FAILED tipo=${t::class.java.simpleName} mensaje=${t.message} " +
                    "intento=$intentosRejoin/$MAX_INTENTOS_REJOIN — el hash NO se consume"
            )
            false
        }
        // Only a completed rejoin marks the hash as consumed. Clearing hashEnRecuperacion and the
        // counter means the next different hash starts from zero attempts.
        if (completaElReintento) {
            lastLearnedHash = learned
            hashEnRecuperacion = ""  // el siguiente hash parte de cero
            intentosRejoin = 0
            android.util.Log.i("LAN_RETRY_TRACE", "REJOIN_COMPLETED hash consumido — ese hash no vuelve a reintentarse")
        }
    }


    // ── Compartidas ───────────────────────────────────────────────────────────────────

    /** Solo el dispositivo que dirige manda órdenes. */
    fun isDirector(): Boolean = _state.value.role == SessionRoleChoice.DIRECTOR

    /**
     * Aplica un comando al motor local del director. Si la sesión planifica un instante, el
     * comando se envuelve en `SessionCommand.At`; si se aplica, se reparte a la sesión.
     */
    fun command(command: SessionCommand) {
        if (!isDirector()) {
            log("Este dispositivo no dirige: no se manda ninguna orden")
            return
        }
        val engine = live?.conductor ?: run {
            log("Todavía no hay motor local en este dispositivo")
            return
        }
        // A planned instant of 0 means the command applies at once, unwrapped. Any positive value
        // is treated as a System.nanoTime instant and wraps the command in SessionCommand.At.
        val plannedDue = master?.planInstant() ?: 0L
        val scheduled = if (plannedDue > 0L) SessionCommand.At(plannedDue, command) else command

        val applied = engine.applyCommand(scheduled)
        val description = describe(command)
        log(
            buildString {
                append(description)
                append(": ")
                append(if (applied) "aplicada" else "no aplicada")
                // The delay is shown in milliseconds measured from now. For example, an instant
                // 250_000_000 ns ahead shows "250 ms".
                if (plannedDue > 0L) append(" · programada en ${(plannedDue - System.nanoTime()) / 1_000_000} ms")
            }
        )

        // Commands go to participants only when the local engine accepted them. They are sent with
        // the planned instant and the unwrapped command rather than the At wrapper.
        if (applied) {
            // master is read before launching, so the send goes to the session that issued the
            // command even if master is cleared before the coroutine runs.
            val issuedSession = master
            viewModelScope.launch {
                this@SessionViewModel.command(issuedSession, command, plannedDue)
            }
        }
        // Updating lastProjection here shows the result immediately and stops the loop from
        // publishing the same state again on its next tick.
        refresh()
    }

    private fun describe(command: SessionCommand): String = when (command) {
        SessionCommand.Play -> "Comenzar"
        SessionCommand.Pause -> "Pausar"
        SessionCommand.Stop -> "Detener"
        is SessionCommand.Seek -> "Ir a la sección"
        SessionCommand.NextSection -> "Sección siguiente"
        SessionCommand.PreviousSection -> "Sección anterior"
        SessionCommand.NextItem -> "Tema siguiente"
        SessionCommand.PreviousItem -> "Tema anterior"
        is SessionCommand.SetTempo -> "Tempo ${command.bpm} BPM"
        is SessionCommand.At -> describe(command.command)
    }

    /** Reproducir/pausar según el último estado del motor mostrado. */
    fun togglePlay() {
        // The choice uses the last state shown on screen, which can be up to one tick behind the
        // engine.
        val playing = (_state.value.live?.isPlaying == true)
        command(if (playing) SessionCommand.Pause else SessionCommand.Play)
    }

    /** Difunde ya el estado del motor (además de los anuncios automáticos). */
    fun announceState() {
        val session = master
        viewModelScope.launch {
            announceState(session)
        }
    }

    /** Corta los enlaces de la sesión sin tocar el audio local. */
    fun dropLinks() {
        val session = master
        log("Enlaces cortados: la música debe seguir en los dos dispositivos")
        viewModelScope.launch {
            dropLinks(session)
        }
    }

    /** Termina la sesión para todos. */
    fun endSession() {
        val session = master
        log("Sesión terminada")
        viewModelScope.launch {
            // Local state is cleared only after the end message has been sent.
            endSession(session)
        }
    }

    fun leaveSession() {
        participant?.leave("El músico ha salido de la sesión")
        log("Has salido de la sesión")
        closeEverything()
    }

    suspend fun anunciarSiSoyDirector(session: SessionMasterSession): Result<Boolean> =
        withContext(Dispatchers.IO) {
            // A throwing broadcastState yields a failed Result instead of propagating.
            runCatching { session.broadcastState() }
        }

    suspend fun announceState(maestro: SessionMasterSession?) {
        // The && short-circuits, so a null maestro skips the IO switch and logs the not-ready
        // message.
        val anunciado = maestro != null && withContext(Dispatchers.IO) { maestro.broadcastState() }
        log(if (anunciado) "Estado anunciado" else "Todavía no hay ningún músico listo")
    }

    suspend fun command(
        maestro: SessionMasterSession?,
        orden: SessionCommand,
        inicioNanos: Long,
    ) {
        val alcanzados =
            maestro?.let { withContext(Dispatchers.IO) { it.propagate(orden, inicioNanos) } } ?: 0
        if (alcanzados > 0) {
            // Only a positive inicioNanos (a planInstant) is reported as a shared start instant.
            log(
                "Propagada a $alcanzados músico(s)" +
                    if (inicioNanos > 0L) " con instante común" else "",
            )
        }
    }

    suspend fun prepareDirectorFor(
        eventId: String,
        state: SessionUiState,
    ): DirectorPreparation =
        withContext(Dispatchers.IO) {
            gateway.prepareDirector(
                EventId(eventId),
                state.effectiveSessionName,
                state.sessionPasswordInput,
            )
        }

    suspend fun dropLinks(maestro: SessionMasterSession?) {
        maestro?.let { withContext(Dispatchers.IO) { it.dropLinks("corte deliberado desde la pantalla") } }
    }

    suspend fun endSession(maestro: SessionMasterSession?) {
        maestro?.let {
            withContext(Dispatchers.IO) {
                runCatching { it.end("El director ha terminado la sesión") }
            }
        }
        // Runs even with no maestro or when end throws, since runCatching absorbs that failure.
        closeEverything()
    }

    /** `true` si este dispositivo tiene su propio motor local. */
    fun hasLocalEngine(): Boolean = live != null

    // ── Bucle central ─────────────────────────────────────────────────────────────────

    /**
     * Si este dispositivo dirige, hay participantes listos y han pasado `ANUNCIO_ESTADO_MS`
     * desde el último anuncio, difunde el estado de reproducción.
     */
    private suspend fun anunciarSiSoyDirector() {
        val session = master ?: return            // solo el director
        if (session.status.readyCount <= 0) return // solo con participantes listos
        val ahora = System.nanoTime()
        // Announcements are throttled by time. ANUNCIO_ESTADO_MS of 900 becomes 900_000_000 ns, so
        // ticks 8 ms apart produce at most about one announcement every 900 ms.
        if (ahora - ultimoAnuncioNanos < ANUNCIO_ESTADO_MS * 1_000_000L) return
        ultimoAnuncioNanos = ahora
        anunciarSiSoyDirector(session)
    }

    private var ultimoAnuncioNanos: Long = 0L

    /** Motor sobre el que mide ahora el medidor; al cambiar, el medidor se reinicia. */
    private var metricsEnginePresumed: LiveSession? = null

    /**
     * Bucle que mantiene el motor avanzando: periodo corto mientras suena o hay una orden
     * pendiente, largo en reposo o sin motor local.
     */
    private fun startLoop() {
        // Any previous loop is cancelled first, so only one loop ticks the engine and runs retries
        // at a time. The counter gives each loop a distinct id in the traces.
        loop?.cancel()
        loopsArrancados++
        val weStart = loopsArrancados
        val trampillas = "LOOP_START id=LOOP#$weStart thread=${Thread.currentThread().name} " +
            "learned='${participant?.learnedDirectorHash?.take(12)}' " +
            "lastLearnedHash='${lastLearnedHash.take(12)}' intentosRejoin=${intentosRejoin}"
        android.util.Log.i("LAN_RETRY_TRACE", trampillas)
        loop = viewModelScope.launch {
            try {
            while (isActive) {
                val engine = live?.conductor

                if (engine != null) {
                    // This is an identity check. When onRepertoireReady replaces live with a new
                    // session, the meter restarts instead of mixing measurements from two engines.
                    if (live !== metricsEnginePresumed) {
                        metricsEnginePresumed = live
                        metro.reiniciar()
                    }
                    metro.anotarTic()
                    val state = engine.tick()
                    metro.anotar(state, if (state.isPlaying) engine.metronomeDiagnostics else null)
                    metro.informeSiToca()?.let { Log.i("OBY_METRO", it) }
                    // The UI state is written only when the engine state differs from the last one
                    // published, which avoids a rewrite every 8 ms while playing.
                    if (state != lastProjection) {
                        lastProjection = state
                        _state.value = _state.value.copy(live = state)
                        val vivo = state.isPlaying
                        val aprendido = participant?.learnedDirectorHash?.take(12)
                        android.util.Log.i("LAN_RETRY_TRACE", "STATE_CHANGE loop=LOOP#$weStart live=$vivo learned='$aprendido' lastLearned='${lastLearnedHash.take(12)}'")
                    }
                    anunciarSiSoyDirector()
                    retryWithLearnedHash()

                    // With the constants below, the loop ticks every 8 ms while playing or with a
                    // pending operation and every 120 ms otherwise.
                    val periodo = if (state.isPlaying || engine.hasPendingOperation) PLAYING_TICK_MS else IDLE_TICK_MS
                    delay(periodo)
                } else {
                    // Participante sin repertorio verificado aún: cadencia de espera.
                    retryWithLearnedHash()
                    delay(IDLE_TICK_MS)
                }
            }
            } finally {
                android.util.Log.i("LAN_RETRY_TRACE", "LOOP_STOP id=LOOP#$weStart thread=${Thread.currentThread().name}")
            }
        }
    }

    private fun stopLoop() {
        loop?.cancel()
        loop = null
    }

    private fun refresh() {
        val engine = live?.conductor ?: return
        val state = engine.currentState() ?: return
        lastProjection = state
        _state.value = _state.value.copy(live = state)
    }

    /** Cierra la sesión y el motor, y devuelve el estado de la sesión a su valor inicial. */
    internal fun closeEverything() {
        // The loop is stopped before the gateway closes anything, so no tick reaches a released
        // engine. The gateway gets the references before they are nulled.
        stopLoop()
        gateway.close(master, participant, live)
        master = null
        participant = null
        live = null
        targetSession = null
        // Forgetting the consumed hash and the recovery attempts lets a later session retry with
        // a hash that succeeded or ran out of attempts here.
        lastLearnedHash = ""
        hashEnRecuperacion = ""
        intentosRejoin = 0
        lastProjection = null
        // Role, password and session fields return to their initial values, but the event list,
        // the selected event and the session name are kept.
        _state.value = _state.value.copy(
            role = SessionRoleChoice.NONE,
            status = null,
            live = null,
            eventTitle = "",
            repertoireHash = "",
            repertoireBytes = 0,
            error = null,
            isRelearning = false,
            sessionPasswordInput = "",
            sessionPassword = "",
            sessionSecondsLeft = 0,
            pending = emptyList(),
            secure = false,
            isPendingApproval = false
        )
    }

    private fun publish(status: SessionStatus) {
        val engine = live
        val localTitle = engine?.event?.title

        // Un rechazo devuelve al músico a CREATED con una nota que lo explica: se muestra como error.
        if (status.lifecycle == SessionLifecycle.CREATED
            && status.note.contains("rechaz", ignoreCase = true)
            && status.note != _state.value.error
        ) {
            _state.value = _state.value.copy(error = status.note)
        }

        // The title comes from the local engine first, then from the status, then from the title
        // already shown. A blank status title never clears a known one.
        val title = localTitle ?: status.eventTitle.ifBlank { _state.value.eventTitle }
        // A status reporting 0 bytes keeps the last known repertoire size instead of resetting it.
        val repBytes = if (status.repertoireBytes > 0) status.repertoireBytes
            else _state.value.repertoireBytes

        _state.value = _state.value.copy(
            status = status,
            eventTitle = title,
            repertoireBytes = repBytes,
            sessionPassword = status.sessionPassword,
            sessionSecondsLeft = status.sessionSecondsLeft,
            pending = status.pending,
            secure = status.secureChannel || (participant?.isSecureLink == true),
            isPendingApproval = participant?.isPendingApproval == true
        )
    }

    internal fun log(message: String) {
        // Only the newest LOG_LIMIT entries are kept. Adding a 61st entry drops the oldest one.
        _state.value = _state.value.copy(log = (_state.value.log + message).takeLast(LOG_LIMIT))
    }

    override fun onCleared() {
        stopLoop()
        gateway.close(master, participant, live)
        super.onCleared()
    }

    internal class AdvertisedContext(val context: WireSessionContext, val suffix: String)

    companion object {
        /** Periodo del bucle mientras suena o hay una orden pendiente. */
        const val PLAYING_TICK_MS = 8L

        /** Periodo del bucle en reposo o sin motor local. */
        const val IDLE_TICK_MS = 120L

        /** Intervalo mínimo entre anuncios de estado del director. */
        const val ANUNCIO_ESTADO_MS = 900L

        /** Tope del diario mostrado en pantalla. */
        const val LOG_LIMIT = 60

        fun factory(deps: SessionDependencies): ViewModelProvider.Factory =
            viewModelFactory { initializer { SessionViewModel(deps) } }
    }
}
