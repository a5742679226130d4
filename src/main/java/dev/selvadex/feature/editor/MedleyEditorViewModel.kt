package dev.selvadex.feature.editor

import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dev.selvadex.application.presentation.EditorMessages
import dev.selvadex.application.presentation.MedleyEditorEvent
import dev.selvadex.application.presentation.MedleyEditorState
import dev.selvadex.application.usecase.EditorSaveOutcome
import dev.selvadex.domain.identity.MedleyId
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import java.util.concurrent.CancellationException

/**
 * Carga el popurrí por su id al abrir y enruta cada comando por el gateway del editor.
 * `saved` avisa de que un guardado salió bien.
 */
class MedleyEditorViewModel(
    private val deps: EditorDependencies,
    private val medleyId: MedleyId,
) : ViewModel() {

    /** Es `null` mientras carga el popurrí o si nunca existió. */
    private val _state = MutableStateFlow<MedleyEditorState?>(null)
    val state: StateFlow<MedleyEditorState?> = _state.asStateFlow()

    /** El popurrí no existe. */
    private val _notFound = MutableStateFlow(false)
    val notFound: StateFlow<Boolean> = _notFound.asStateFlow()

    /** La lectura falló; una lectura correcta lo vuelve a poner en falso. */
    private val _falloDeLectura = MutableStateFlow(false)
    val falloDeLectura: StateFlow<Boolean> = _falloDeLectura.asStateFlow()

    private val _saved = MutableStateFlow(false)
    val saved: StateFlow<Boolean> = _saved.asStateFlow()

    init { load() }

    /** Lee el popurrí, o marca que no existe o que la lectura falló. */
    fun load() {
        viewModelScope.launch {
            try {
                when (val loaded = deps.medleyGateway.load(medleyId)) {
                    // State stays null here, so onEvent and save ignore every call for a missing
                    // medley.
                    null -> { _falloDeLectura.value = false; _notFound.value = true }
                    else -> { _falloDeLectura.value = false; _state.value = loaded }
                }
            } catch (e: CancellationException) {
                // Cancellation is rethrown so the generic catch below never reports a closed
                // screen as a failed read.
                throw e
            } catch (e: Exception) {
                Log.w("ObyEditor", "no se pudo leer el popurri", e)
                _falloDeLectura.value = true
            }
        }
    }

    fun onEvent(event: MedleyEditorEvent) {
        // Events that arrive before the load finishes are dropped, not queued.
        val current = _state.value ?: return

        val reduced = deps.medleyGateway.reduce(current, event)

        // The play path is recomputed only when the medley itself changed; other edits keep the
        // previous one.
        _state.value = if (reduced.medley != current.medley) {
            reduced.copy(recorrido = deps.medleyGateway.recorridoEnMemoria(reduced.medley))
        } else {
            reduced
        }
        // The songs kept in memory lack the song of a piece just added: they are read again, and the
        // route of the medley as it is by then is recomputed with them.
        if (event is MedleyEditorEvent.AddSegment && reduced.medley != current.medley) {
            viewModelScope.launch {
                try {
                    deps.medleyGateway.recorrido(reduced.medley)
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    Log.w("ObyEditor", "no se pudo leer el recorrido del popurri", e)
                    return@launch
                }
                _state.value = _state.value?.let { it.copy(recorrido = deps.medleyGateway.recorridoEnMemoria(it.medley)) }
            }
        }
    }

    fun save() {
        val current = _state.value ?: return
        viewModelScope.launch {
            try {
                when (val outcome = deps.medleyGateway.save(current)) {
                    is EditorSaveOutcome.Saved -> {
                        // Built from the state captured when the save started, with history
                        // restarting from the stored medley.
                        _state.value = current.copy(
                            history = current.history.reset(outcome.value),
                            titleInput = outcome.value.title,
                            baseline = outcome.value,
                            recorrido = deps.medleyGateway.recorridoEnMemoria(outcome.value),
                            feedback = EditorMessages.MEDLEY_SAVED,
                        )
                        _saved.value = true
                    }
                    is EditorSaveOutcome.Refused -> _state.value =
                        _state.value?.copy(feedback = EditorMessages.Feedback(outcome.reason, isError = true))
                    is EditorSaveOutcome.Failed -> _state.value =
                        _state.value?.copy(feedback = EditorMessages.saveFailed("el popurrí", outcome.reason))
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // This branch copies the latest state rather than the captured one, so edits made
                // while the save ran are kept.
                _state.value = _state.value?.copy(
                    feedback = avisoDeGuardadoFallido(
                        e,
                        "no se pudo leer el popurri antes de guardarlo",
                        "el popurrí",
                    ),
                )
            }
        }
    }

    /**
     * saved stays true until this is called; a second successful save while it is still true emits
     * no new value.
     */
    fun consumeSaved() { _saved.value = false }
}
