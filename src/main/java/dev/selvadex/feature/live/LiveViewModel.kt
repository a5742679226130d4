package dev.selvadex.feature.live

import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import dev.selvadex.application.help.ContextualHelp
import dev.selvadex.application.live.LiveOpenResult
import dev.selvadex.application.live.LiveSession
import dev.selvadex.application.live.LiveState
import dev.selvadex.application.live.MedidorDeMetronomo
import dev.selvadex.application.stats.ExecutionPosition
import dev.selvadex.domain.identity.EventId
import dev.selvadex.domain.identity.MedleyId
import dev.selvadex.domain.identity.SongId
import dev.selvadex.domain.music.TargetRef
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class LiveViewModel(
    private val deps: LiveDependencies,
    private val target: LiveTarget,
) : ViewModel() {

    /**
     * Starts in loading with hint settings taken from `help`, so hints render correctly before the
     * session opens.
     */
    private val _state = MutableStateFlow(
        LiveUiState(
            isLoading = true,
            helpEnabled = deps.help.isHelpEnabled(),
            dismissedHints = ContextualHelp.dismissedIn(deps.help),
        )
    )
    val state: StateFlow<LiveUiState> = _state.asStateFlow()

    private var session: LiveSession? = null
    private var loop: Job? = null

    // Medición del bucle (debug), informada por logcat.
    private val medidor = MedidorDeMetronomo(false)
    private var motorMedido: LiveSession? = null

    // Estadísticas por cola sin límite con un único lector: encolar no bloquea.
    val colaDeEstadisticas = Channel<ExecutionPosition>(Channel.UNLIMITED)
    private var consumidorDeEstadisticas: Job? = null
    private var cierreDeEstadisticas: Job? = null

    /**
     * The stats reader is launched before the session opens, so the queue already has its single
     * consumer by the time the loop can enqueue positions.
     */
    init {
        startRecording()
        open()
    }

    private fun open() {
        viewModelScope.launch {
            // `target` is captured as `t` so each branch can smart-cast it to its case.
            when (val result = when (val t = target) {
                is LiveTarget.Concierto -> deps.sessions.open(t.eventId, deps.audio)
                is LiveTarget.Cancion -> deps.sessions.openSong(t.songId, deps.audio)
                is LiveTarget.Popurri -> deps.sessions.openMedley(t.medleyId, deps.audio)
            }) {
                is LiveOpenResult.NotFound -> _state.value = _state.value.copy(
                    isLoading = false,
                    error = when (target) {
                        is LiveTarget.Concierto -> "Ese concierto ya no existe."
                        is LiveTarget.Cancion -> "Esa canción ya no existe."
                        is LiveTarget.Popurri -> "Ese popurrí ya no existe."
                    },
                )

                is LiveOpenResult.NotExecutable -> _state.value = _state.value.copy(
                    isLoading = false,
                    error = result.reason,
                )

                is LiveOpenResult.Ready -> {
                    // The session must be set before `startLoop`, which stops when `session` is
                    // null.
                    session = result.session
                    // Metrónomo y avisos encendidos por defecto.
                    deps.audio.metronomeEnabled = true
                    deps.audio.cuesEnabled = true
                    result.session.conductor.preCountEnabled = true
                    // Compases de precuenta según la configuración.
                    result.session.conductor.compasesDePrecuenta =
                        deps.precuenta.compasesDePrecuenta()
                    // Devuelve los avisos sin audio de guía disponible.
                    val faltantes = deps.sessions.prepareAudio(
                        result.session, deps.audio, deps.cueSamples,
                    )
                    // `audioWarning` stays null when every cue has audio. With two missing cues A and B it
                    // reads "Sin audio de guía para: A, B. …".
                    _state.value = _state.value.copy(
                        isLoading = false,
                        title = result.session.event.title,
                        live = result.session.conductor.currentState(),
                        audioWarning = if (faltantes.isEmpty()) null else
                            "Sin audio de guía para: ${faltantes.joinToString(", ")}. " +
                                "Los avisos se seguirán viendo en pantalla.",
                        metronomeEnabled = deps.audio.metronomeEnabled,
                        cuesEnabled = deps.audio.cuesEnabled,
                        preCountEnabled = result.session.conductor.preCountEnabled,
                    )
                    startLoop()
                }
            }
        }
    }

    private fun startLoop() {
        // Any previous loop is cancelled so only one loop ever ticks the conductor.
        loop?.cancel()
        val job = viewModelScope.launch {
            // El bucle sigue vivo en pausa: duerme con la cadencia lenta salvo que el
            // conductor tenga trabajo pendiente.
            while (isActive) {
                // If there is no session, the loop ends instead of spinning. This is why `session`
                // is assigned before `startLoop` runs.
                val current = session ?: break
                val c = current.conductor
                // MEDICIÓN DE DEBUG: arrancar un informe nuevo por motor.
                if (current != motorMedido) {
                    motorMedido = current
                    medidor.reiniciar()
                }
                // MEDICIÓN: marcar el tic antes de avanzar el conductor.
                medidor.anotarTic()
                val state = c.tick()
                medidor.anotar(
                    state,
                    if (state.isPlaying) c.metronomeDiagnostics else null,
                )
                // Informe en logcat (etiqueta OBY_METRO) cuando el medidor lo emite.
                medidor.informeSiToca()?.let { Log.i("OBY_METRO", it) }
                // State is only published when the tick result differs from the last one pushed.
                // `refresh` updates `lastProjection` too, so a change already shown by a user
                // action is not emitted or recorded again here.
                if (state != lastProjection) {
                    lastProjection = state
                    _state.value = _state.value.copy(live = state)
                    recordar(state)
                }
                // Pausado sin trabajo pendiente: pulso lento; si no, la cadencia del
                // tick activo.
                val cadencia = if (state.isPlaying || c.hasPendingOperation) {
                    PLAYING_TICK_MS
                } else {
                    IDLE_TICK_MS
                }
                delay(cadencia)
            }
        }
        loop = job
    }

    private var lastProjection: LiveState? = null

    // Encola la posición actual para las estadísticas. Sin recorder no hace nada;
    // con él, `trySend` no bloquea (la cola no tiene límite). Los fallos se ignoran.
    private fun recordar(live: LiveState) {
        deps.recorder ?: return
        val current = session ?: return
        runCatching {
            // An `itemIndex` outside the event's items enqueues nothing.
            val item = current.event.items.getOrNull(live.itemIndex) ?: return@runCatching
            val fuenteId = when (val t = item.target) {
                is TargetRef.ToSong -> t.songId.value
                is TargetRef.ToMedley -> t.medleyId.value
            }
            // The queue is unlimited, so this only fails once the queue is closed in `onCleared`.
            // In that case the position is dropped and nothing is thrown.
            colaDeEstadisticas.trySend(
                ExecutionPosition(
                    live.itemIndex,
                    live.itemCount,
                    fuenteId,
                    live.itemTitle,
                    live.itemIsMedley,
                    live.isFinished,
                    live.progress,
                ),
            )
        }
    }

    private fun startRecording() {
        val rec = deps.recorder ?: return // sin recorder: sin lector
        consumidorDeEstadisticas = viewModelScope.launch {
            // Un único lector consume la cola en orden.
            for (p in colaDeEstadisticas) rec.onPosition(p, System.currentTimeMillis())
        }
    }

    /**
     * This toggles based on the conductor's current state. `refresh` shows the change right away
     * instead of waiting for the next tick.
     */
    fun playPause() { session?.conductor?.let { if (it.currentState().isPlaying) it.pause() else it.play(); refresh() } }

    /**
     * Continúa un concierto detenido en la espera entre elementos. No-op si no hay
     * sesión o no se está esperando.
     */
    fun continuarConcierto() {
        session?.conductor?.let {
            if (it.estaEsperandoEntreElementos) {
                it.play()
                refresh()
            }
        }
    }

    fun stop() { session?.conductor?.stop(); refresh() }
    fun nextSection() { session?.conductor?.nextSection(); refresh() }
    fun previousSection() { session?.conductor?.previousSection(); refresh() }
    fun nextItem() { session?.conductor?.nextItem(); refresh() }
    fun previousItem() { session?.conductor?.previousItem(); refresh() }
    fun restartSection() { session?.conductor?.restartSection(); refresh() }

    /** Ajusta el tempo en [delta] BPM, acotado a [MIN_LIVE_BPM]..[MAX_LIVE_BPM]. */
    fun nudgeTempo(delta: Int) {
        session?.conductor?.let {
            // The tempo is clamped after the delta is added. For example, 398 + 5 gives 403, which
            // is stored as 400, and 22 − 5 gives 17, which becomes 20.
            it.setTempo(
                (it.currentState().effectiveTempo + delta)
                    .coerceIn(MIN_LIVE_BPM, MAX_LIVE_BPM),
            )
            refresh()
        }
    }

    private fun refresh() {
        session?.conductor?.let {
            val s = it.currentState()
            if (s != lastProjection) recordar(s)
            lastProjection = s // el bucle no redibuja lo mismo hasta cambiar de verdad
            _state.value = _state.value.copy(live = s)
        }
    }

    /** Descarta una pista de ayuda de forma persistente y la oculta en este estado. */
    fun dismissHintForever(hintId: String) {
        // The hint is persisted through `help` first, then hidden in this screen's state without
        // reloading it.
        deps.help.dismissHint(hintId)
        _state.value = _state.value.copy(
            dismissedHints = _state.value.dismissedHints + hintId,
        )
    }

    override fun onCleared() {
        // The loop is cancelled first so no further ticks enqueue positions while the queue is
        // being shut down.
        loop?.cancel()
        // Con recorder, el cierre corre fuera del viewModelScope; sin recorder basta
        // cerrar la cola.
        deps.recorder?.let { rec ->
            cierreDeEstadisticas = CoroutineScope(Dispatchers.IO).launch {
                // Cerrar la cola, vaciar lo pendiente y luego registrar la salida.
                // The queue is closed and drained before `onLeave`, so the leave call comes after
                // every position sent through `recordar`.
                colaDeEstadisticas.close()
                for (p in colaDeEstadisticas) rec.onPosition(p, System.currentTimeMillis())
                rec.onLeave(System.currentTimeMillis())
            }
        } ?: colaDeEstadisticas.close()
        consumidorDeEstadisticas?.cancel()
        // Liberar el conductor al salir de Live.
        session?.conductor?.release()
        super.onCleared()
    }

    companion object {
        const val MIN_LIVE_BPM = 20
        const val MAX_LIVE_BPM = 400

        // Cadencias del tick: rápida mientras suena o hay trabajo pendiente, lenta en
        // pausa.
        const val PLAYING_TICK_MS = 8L
        const val IDLE_TICK_MS = 120L

        /**
         * Each factory builds the same view model with a different target kind.
         */
        fun factory(deps: LiveDependencies, eventId: EventId): ViewModelProvider.Factory = viewModelFactory {
            initializer { LiveViewModel(deps, LiveTarget.Concierto(eventId)) }
        }

        /** Abre una sola canción en la misma pantalla. */
        fun factoryForSong(deps: LiveDependencies, songId: SongId): ViewModelProvider.Factory = viewModelFactory {
            initializer { LiveViewModel(deps, LiveTarget.Cancion(songId)) }
        }

        /** Abre un popurrí en la misma pantalla. */
        fun factoryForMedley(deps: LiveDependencies, medleyId: MedleyId): ViewModelProvider.Factory = viewModelFactory {
            initializer { LiveViewModel(deps, LiveTarget.Popurri(medleyId)) }
        }
    }
}
