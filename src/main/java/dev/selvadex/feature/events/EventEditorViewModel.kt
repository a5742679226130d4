package dev.selvadex.feature.events

import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dev.selvadex.application.presentation.EditorMessages
import dev.selvadex.application.presentation.EventEditorEvent
import dev.selvadex.application.presentation.EventEditorState
import dev.selvadex.application.usecase.EditorSaveOutcome
import dev.selvadex.domain.identity.EventId
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * Estado del editor de UN concierto, por `eventId`: cargado desde la aplicación
 * y editado por eventos.
 */
class EventEditorViewModel(
    private val deps: EventDependencies,
    private val eventId: EventId,
) : ViewModel() {

    private val _state = MutableStateFlow<EventEditorState?>(null)

    /** El `EventEditorState` editable; `null` mientras carga. */
    val state: StateFlow<EventEditorState?> = _state.asStateFlow()

    private val _notFound = MutableStateFlow(false)

    /** `true` si el concierto no existe. */
    val notFound: StateFlow<Boolean> = _notFound.asStateFlow()

    private val _falloDeLectura = MutableStateFlow(false)

    /**
     * `true` si la lectura falló de verdad (distinto de que el concierto no exista).
     */
    val falloDeLectura: StateFlow<Boolean> = _falloDeLectura.asStateFlow()

    private val _saved = MutableStateFlow(false)

    /**
     * `true` tras un guardado con éxito; de un solo disparo, se limpia con [consumeSaved].
     */
    val saved: StateFlow<Boolean> = _saved.asStateFlow()

    /** Se carga al crearse: el editor abre con el concierto de su `eventId`. */
    init {
        load()
    }

    /**
     * Lee el concierto desde la aplicación. Ausente deja `notFound`; si la lectura lanza,
     * se registra y deja `falloDeLectura` para poder reintentar.
     */
    fun load() {
        // Runs in viewModelScope, so the read is cancelled when the ViewModel is cleared.
        viewModelScope.launch {
            try {
                val loaded = deps.eventGateway.load(eventId)
                // Clears an earlier failure, so a retry that succeeds hides the error state.
                _falloDeLectura.value = false
                // `notFound` is only ever set to true here, never reset.
                if (loaded == null) _notFound.value = true else _state.value = loaded
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                Log.w("ObyEvents", "no se pudo leer el concierto", error)
                _falloDeLectura.value = true
            }
        }
    }

    /**
     * Una acción de la UI se reduce sobre el estado vigente.
     */
    fun onEvent(event: EventEditorEvent) {
        // Events that arrive before the load finishes are dropped, because there is no state to
        // reduce yet.
        val current = _state.value ?: return
        _state.value = deps.eventGateway.reduce(current, event)
    }

    /**
     * Guarda el concierto. Si guarda, rebaja el historial a la versión guardada y avisa
     * por `saved`; si rechaza o falla, deja el aviso visible. [onSaved] se invoca solo
     * cuando el guardado tuvo éxito.
     */
    fun save(onSaved: (() -> Unit)? = null) {
        // Saving does nothing while still loading. The outcome is applied to the state current
        // when the save finishes.
        val current = _state.value ?: return
        viewModelScope.launch {
            when (val outcome = deps.eventGateway.save(current)) {
                is EditorSaveOutcome.Saved -> {
                    // Without edits during the save, the history is reset to the saved version, so
                    // the saved event becomes its new baseline; later edits are kept on top of it.
                    val latest = _state.value
                    _state.value = if (latest == null || latest === current) current.copy(
                        history = current.history.reset(outcome.value),
                        titleInput = outcome.value.title,
                        baseline = outcome.value,
                        feedback = EditorMessages.EVENT_SAVED,
                    ) else latest.copy(
                        history = latest.history.reset(latest.event.copy(title = outcome.value.title)),
                        titleInput = if (latest.titleInput == current.titleInput) outcome.value.title else latest.titleInput,
                        baseline = outcome.value,
                        feedback = EditorMessages.EVENT_SAVED,
                    )
                    // The flag stays true until `consumeSaved`.
                    _saved.value = true
                    onSaved?.invoke()
                }

                is EditorSaveOutcome.Refused -> {
                    _state.value = (_state.value ?: current).copy(feedback = EditorMessages.Feedback(outcome.reason, isError = true))
                }

                is EditorSaveOutcome.Failed -> {
                    _state.value =
                        (_state.value ?: current).copy(
                            feedback = EditorMessages.saveFailed("el concierto", outcome.reason),
                        )
                }
            }
        }
    }

    /** Confirma la consumición del aviso "guardado": de un solo disparo. */
    fun consumeSaved() {
        _saved.value = false
    }
}
