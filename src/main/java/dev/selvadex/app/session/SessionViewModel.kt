package dev.selvadex.app.session

import dev.selvadex.application.live.SessionCommand
import dev.selvadex.domain.identity.EventId
import dev.selvadex.network.session.SessionMasterSession
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class SessionViewModel(
    private val gateway: SessionGateway,
) {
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
        inicioEpochMs: Long,
    ) {
        val alcanzados =
            maestro?.let { withContext(Dispatchers.IO) { it.propagate(orden, inicioEpochMs) } } ?: 0
        if (alcanzados > 0) {
            // Only a positive inicioEpochMs is reported as a shared start instant.
            log(
                "Propagada a $alcanzados músico(s)" +
                    if (inicioEpochMs > 0L) " con instante común" else "",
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
}
