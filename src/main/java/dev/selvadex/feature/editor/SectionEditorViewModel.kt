package dev.selvadex.feature.editor

import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dev.selvadex.application.presentation.EditorMessages
import dev.selvadex.application.presentation.SectionEditorEvent
import dev.selvadex.application.presentation.SectionEditorState
import dev.selvadex.application.usecase.EditorSaveOutcome
import dev.selvadex.domain.identity.SectionId
import dev.selvadex.domain.identity.SongId
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * Conduce el editor de una sección: carga, edición, guardado y borrado.
 */
class SectionEditorViewModel(
    private val deps: EditorDependencies,
    private val songId: SongId,
    private val sectionId: SectionId,
) : ViewModel() {

    /**
     * Stays null until the first successful load. onEvent and save return early while it is null,
     * so nothing can be edited or saved before the section arrives.
     */
    private val _state = MutableStateFlow<SectionEditorState?>(null)
    val state: StateFlow<SectionEditorState?> = _state.asStateFlow()

    /** Set only when the section id doesn't exist in the song (post-load). */
    private val _notFound = MutableStateFlow(false)
    val notFound: StateFlow<Boolean> = _notFound.asStateFlow()

    /**
     * Hubo un error al leer la sección (a diferencia de no encontrarla). Se
     * anota y se loguea por separado para no atribuir un error de almacenamiento
     * a "esta sección se borró".
     */
    private val _falloDeLectura = MutableStateFlow(false)
    val falloDeLectura: StateFlow<Boolean> = _falloDeLectura.asStateFlow()

    init { load() }

    fun load() {
        viewModelScope.launch {
            try {
                val section = deps.songGateway.loadSection(songId, sectionId)
                // Cleared after any completed read, found or not, so calling load() again removes
                // an earlier read error.
                _falloDeLectura.value = false
                if (section == null) {
                    _notFound.value = true
                } else {
                    _state.value = section
                }
            } catch (ce: CancellationException) {
                throw ce  // el cierre de pantalla cancela el viewModelScope; no es fallo
            } catch (e: Exception) {
                Log.w("ObyEditor", "no se pudo leer la seccion", e)
                _falloDeLectura.value = true
            }
        }
    }

    /** Aplica un evento del director. */
    fun onEvent(event: SectionEditorEvent) {
        // Events that arrive before the section is loaded are dropped, not queued. The reducer's
        // result replaces the whole state.
        val s = _state.value ?: return
        _state.value = deps.songGateway.reduceSection(s, event)
    }

    fun save() {
        // Captured before the coroutine starts, so what gets saved is the state at the moment
        // save() is called, not edits made while saving runs.
        val current = _state.value ?: return
        viewModelScope.launch {
            try {
                // The catch below covers both the save call and the reload that follows a
                // successful save.
                when (val outcome = deps.songGateway.saveSection(current)) {
                    is EditorSaveOutcome.Saved ->
                        // Recarga la sección tras guardar. Si la relectura no
                        // la encuentra, se confirma sobre el estado en memoria.
                        _state.value = deps.songGateway.loadSection(songId, sectionId)
                            ?: current.copy(feedback = EditorMessages.SONG_SAVED)
                    // Bloqueo esperable: se avisa como importante.
                    is EditorSaveOutcome.Refused ->
                        _state.value = _state.value?.copy(
                            feedback = EditorMessages.Feedback(outcome.reason, isError = true)
                        )
                    // Error en el guardado: mensaje normalizado.
                    is EditorSaveOutcome.Failed ->
                        _state.value = _state.value?.copy(
                            feedback = EditorMessages.saveFailed("la sección", outcome.reason)
                        )
                }
            } catch (ce: CancellationException) {
                throw ce  // el cierre de pantalla cancela el viewModelScope; no es fallo
            } catch (e: Exception) {
                // Sobre el estado actual —no el capturado— para no pisar lo que
                // se haya editado mientras tanto.
                _state.value = _state.value?.copy(
                    feedback = avisoDeGuardadoFallido(
                        err = e,
                        motivo = "no se pudo releer la seccion tras guardarla",
                        kind = "la sección",
                    )
                )
            }
        }
    }

    /**
     * Borra la sección y avisa a la UI de que la borró para que vuelva a la lista.
     */
    fun deleteSection(onDeleted: () -> Unit) {
        // Works by ids alone, so it can run even if the section never loaded. In that case the
        // messages are dropped because the state is null.
        viewModelScope.launch {
            try {
                // onDeleted runs only on Saved. Refused and Failed leave the user on this screen
                // with a message.
                when (val outcome = deps.songGateway.deleteSection(songId, sectionId)) {
                    is EditorSaveOutcome.Saved -> onDeleted()
                    // Rechazada por el gateway: aviso importante.
                    is EditorSaveOutcome.Refused ->
                        _state.value = _state.value?.copy(
                            feedback = EditorMessages.Feedback(outcome.reason, isError = true)
                        )
                    // El borrado falló: la sección sigue ahí.
                    is EditorSaveOutcome.Failed ->
                        _state.value = _state.value?.copy(
                            feedback = EditorMessages.saveFailed("la sección", outcome.reason)
                        )
                }
            } catch (ce: CancellationException) {
                throw ce  // el cierre de pantalla cancela el viewModelScope; no es fallo
            } catch (e: Exception) {
                // Falló la lectura previa al borrado.
                _state.value = _state.value?.copy(
                    feedback = avisoDeBorradoFallido(
                        e,
                        "no se pudo leer la cancion antes de borrar la seccion",
                    )
                )
            }
        }
    }
}
