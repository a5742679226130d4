package dev.selvadex.feature.editor

import android.util.Log

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import dev.selvadex.application.presentation.EditorMessages
import dev.selvadex.application.presentation.SongEditorEvent
import dev.selvadex.application.presentation.SongEditorState
import dev.selvadex.application.usecase.EditorRebase
import dev.selvadex.application.usecase.EditorSaveOutcome
import dev.selvadex.domain.identity.SectionId
import dev.selvadex.domain.identity.SongId
import dev.selvadex.domain.music.Section
import dev.selvadex.domain.music.SectionKind
import dev.selvadex.domain.music.TimeSignature
import dev.selvadex.domain.validation.DomainOutcome

import java.util.concurrent.CancellationException

import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * ViewModel de la pantalla de edición de una canción.
 *
 * Expone el [SongEditorState] como `StateFlow` y delega la lectura, la
 * reducción de eventos, el guardado y el borrado en el gateway del editor.
 *
 * **Bloqueo optimista**: [save] relee la canción justo antes de guardar y, si
 * difiere del baseline de trabajo, reconcilia el draft del usuario con la
 * versión nueva del disco ([EditorRebase]) en vez de escribir a ciegas.
 */
class SongEditorViewModel(
    private val deps: EditorDependencies,
    private val songId: SongId,
    private val sectionDraftFactory: (SectionKind, Int, TimeSignature, Int) -> Section = { kind, measures, signature, subdivisions ->
        SectionDraft.create(deps.createSection, kind, measures, signature, subdivisions)
    },
) : ViewModel() {

    private val _state = MutableStateFlow<SongEditorState?>(null)
    /** Estado del editor, o `null` mientras se carga / si la canción no existe. */
    val state: StateFlow<SongEditorState?> = _state.asStateFlow()

    private val _notFound = MutableStateFlow(false)
    /** `true` si la canción no existe en el disco. */
    val notFound: StateFlow<Boolean> = _notFound.asStateFlow()

    private val _falloDeLectura = MutableStateFlow(false)
    /** `true` si la última lectura de la canción terminó con una excepción. */
    val falloDeLectura: StateFlow<Boolean> = _falloDeLectura.asStateFlow()

    private val _saved = MutableStateFlow(false)
    /** Pulso que se activa tras un guardado exitoso. */
    val saved: StateFlow<Boolean> = _saved.asStateFlow()

    init {
        load()
    }

    /** Lee la canción del disco. Se invoca también al construir el ViewModel. */
    fun load() {
        viewModelScope.launch {
            try {
                val loaded = deps.songGateway.load(songId)
                // A successful read clears the failure flag even when the song is missing, so
                // notFound and falloDeLectura are never both raised by the same read.
                _falloDeLectura.value = false
                if (loaded == null) {
                    // state stays null here, so every event, add or save call is a no-op until a
                    // later load finds the song.
                    _notFound.value = true
                } else {
                    _state.value = loaded
                }
            } catch (cancellation: CancellationException) {
                // This catch must precede the general Exception catch; rethrowing lets the
                // coroutine end as cancelled instead of setting the read-failure flag.
                throw cancellation
            } catch (error: Exception) {
                Log.w("ObyEditor", "no se pudo leer la cancion", error)
                _falloDeLectura.value = true
            }
        }
    }

    /** Despacha un evento de edición y reemplaza el estado resultante. */
    fun onEvent(event: SongEditorEvent) {
        val current = _state.value ?: return
        _state.value = deps.songGateway.reduce(current, event)
    }

    /**
     * Pide refrescar la canción desde el disco sin pasar por un guardado.
     * Si hay cambios sin guardar, se reaplican encima de la versión releída.
     */
    fun refreshFromDisk() {
        val current = _state.value ?: return
        viewModelScope.launch { reload(current) }
    }

    /**
     * Relee la canción y, si [pending] tenía cambios sin guardar, los
     * reaplica encima de la versión nueva ([EditorRebase]).
     */
    private suspend fun reload(pending: SongEditorState) {
        val loaded = try {
            deps.songGateway.load(songId)
        } catch (cancellation: CancellationException) {
            throw cancellation
        } catch (error: Exception) {
            Log.w("ObyEditor", "no se pudo releer la cancion", error)
            // On a failed reread the current state is kept untouched, including any unsaved edits.
            _falloDeLectura.value = true
            return
        }
        _falloDeLectura.value = false
        if (loaded == null) {
            _notFound.value = true
            return
        }
        // A clean state takes the disk version as is; only a dirty one is rebased, so unsaved
        // edits survive the refresh.
        _state.value = if (pending.isDirty) EditorRebase.onto(pending, loaded) else loaded
    }

    /** Agrega una sección nueva creada con [sectionDraftFactory]. */
    fun addSection(
        kind: SectionKind,
        measures: Int,
        signature: TimeSignature,
        subdivisions: Int,
    ) {
        val current = _state.value ?: return
        val section = sectionDraftFactory(kind, measures, signature, subdivisions)
        _state.value = deps.songGateway.reduce(
            current,
            SongEditorEvent.AddSection(section = section),
        )
    }

    /** Persiste los cambios de la canción. */
    fun save() = saveInternal(onSaved = null)

    /**
     * Llama a [onReady] si el baseline ya contiene una sección con este id;
     * si no, y no hay un guardado en curso, guarda la canción y llama a
     * [onReady] cuando el guardado termina bien.
     */
    fun ensureSectionPersisted(sectionId: SectionId, onReady: () -> Unit) {
        val current = _state.value ?: return
        // A section already in the baseline exists on disk, so onReady runs at once without
        // saving.
        if (current.baseline?.sectionById(sectionId) != null) {
            onReady()
            return
        }
        // While a save is running, onReady is neither called nor queued; the caller must ask again
        // afterwards.
        if (!current.isSaving) saveInternal(onSaved = onReady)
    }

    private fun saveInternal(onSaved: (() -> Unit)?) {
        val current = _state.value ?: return
        // SaveStarted is applied synchronously, before launching, so a second
        // ensureSectionPersisted call already sees isSaving and does not start another save.
        val saving = deps.songGateway.reduce(current, SongEditorEvent.SaveStarted)
        _state.value = saving
        viewModelScope.launch {
            try {
                // Se relee el disco justo antes de guardar y, si cambió, se
                // preserva el draft del usuario sobre la versión nueva.
                val rebased = reconciliadoConDisco(saving)
                when (val outcome = deps.songGateway.save(rebased)) {
                    is EditorSaveOutcome.Saved -> {
                        // The finished state is reduced from rebased, not from _state, so the
                        // rebased content becomes what the screen shows.
                        _state.value = deps.songGateway.reduce(
                            rebased,
                            SongEditorEvent.SaveFinished(outcome.value),
                        )
                        // The pulse stays true until consumeSaved resets it.
                        _saved.value = true
                        onSaved?.invoke()
                    }
                    is EditorSaveOutcome.Refused -> {
                        _state.value = (_state.value?.takeIf { it !== saving } ?: rebased).copy(
                            isSaving = false,
                            feedback = EditorMessages.Feedback(outcome.reason, isError = true),
                        )
                    }
                    is EditorSaveOutcome.Failed -> {
                        _state.value = (_state.value?.takeIf { it !== saving } ?: rebased).copy(
                            isSaving = false,
                            feedback = EditorMessages.saveFailed("la canción", outcome.reason),
                        )
                    }
                }
            } catch (cancellation: CancellationException) {
                throw cancellation
            } catch (error: Exception) {
                // Un fallo al releer o al guardar apaga isSaving y muestra el aviso.
                _state.value = _state.value?.copy(
                    isSaving = false,
                    feedback = avisoDeGuardadoFallido(
                        error,
                        "no se pudo leer la cancion antes de guardarla",
                        "la canción",
                    ),
                )
            }
        }
    }

    /**
     * Devuelve el estado a persistir: si no hay baseline, si la canción ya no
     * está en el disco o si el disco sigue siendo el baseline de [current], el
     * mismo estado; si no, el releído con los cambios del usuario reaplicados
     * encima.
     */
    private suspend fun reconciliadoConDisco(current: SongEditorState): SongEditorState {
        val baseline = current.baseline ?: return current
        // If the song is gone from disk, the current state is still handed to the gateway's save.
        val fresh = deps.songGateway.load(songId) ?: return current
        // The disk copy is compared with the baseline, not with the edited song, so unchanged disk
        // means no one else wrote since the last load.
        if (fresh.song == baseline) return current

        return EditorRebase.onto(current, fresh)
    }

    /** Borra esta canción; con [removeFromMedleys] también la quita de los medleys. */
    fun deleteSong(onDeleted: () -> Unit, removeFromMedleys: Boolean = false) {
        viewModelScope.launch {
            try {
                when (val outcome = deps.songGateway.delete(songId, removeFromMedleys)) {
                    is DomainOutcome.Success -> onDeleted()
                    is DomainOutcome.Rejected -> {
                        // Only the first validation issue is shown; with no issues the generic
                        // message is used.
                        val message = outcome.validation.issues.firstOrNull()
                            ?.let(EditorMessages::describe)?.message ?: "No se pudo eliminar."
                        // Without a loaded state the rejection message is dropped.
                        _state.value = _state.value?.copy(
                            feedback = EditorMessages.Feedback(text = message, isError = true),
                        )
                    }
                }
            } catch (cancellation: CancellationException) {
                throw cancellation
            } catch (error: Exception) {
                _state.value = _state.value?.copy(
                    feedback = avisoDeBorradoFallido(error, "no se pudo leer la cancion antes de borrarla"),
                )
            }
        }
    }

    /** Consume el pulso de guardado tras reaccionar a él. */
    fun consumeSaved() {
        _saved.value = false
    }
}
