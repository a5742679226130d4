package dev.selvadex.feature.library

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dev.selvadex.application.help.ContextualHelp
import dev.selvadex.application.home.homeSnapshot
import dev.selvadex.application.repertoire.EventOrder
import dev.selvadex.application.repertoire.MedleyOrder
import dev.selvadex.application.repertoire.SongOrder
import dev.selvadex.application.presentation.EditorMessages
import dev.selvadex.application.usecase.CreateSong
import dev.selvadex.domain.identity.EventId
import dev.selvadex.domain.identity.MedleyId
import dev.selvadex.domain.identity.SongId
import dev.selvadex.domain.music.Event
import dev.selvadex.domain.music.Key
import dev.selvadex.domain.music.MeasureStructure
import dev.selvadex.domain.music.Medley
import dev.selvadex.domain.music.SectionKind
import dev.selvadex.domain.music.Tempo
import dev.selvadex.domain.music.TimeSignature
import dev.selvadex.domain.validation.DomainOutcome
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

private const val OPENING_CHORDS = 3

/**
 * Estado de la biblioteca: canciones, popurrís y conciertos, con su búsqueda, orden, creación y
 * borrado.
 */
class LibraryViewModel(
    private val deps: LibraryDependencies,
    private val now: () -> Long = System::currentTimeMillis,
) : ViewModel() {

    /**
     * The three sort orders start from the persisted preferences, so the lists open sorted as they
     * were last chosen.
     */
    private val _state = MutableStateFlow(
        LibraryUiState(
            songsOrder = deps.viewPreferences.songsOrder(),
            medleysOrder = deps.viewPreferences.medleysOrder(),
            eventsOrder = deps.viewPreferences.eventsOrder(),
        )
    )
    val state: StateFlow<LibraryUiState> = _state.asStateFlow()

    private var refreshJob: Job? = null

    init {
        refresh()
    }

    /**
     * Carga el catálogo y el snapshot personal de Inicio. Con [showLoading] = false no se marca la
     * carga. Cancela la carga previa para que una lectura lenta no pise a una más reciente.
     */
    fun refresh(showLoading: Boolean = true) {
        // Only the latest refresh may write the lists. Cancelling the previous job keeps an older,
        // slower read from overwriting data loaded after it.
        refreshJob?.cancel()
        refreshJob =
            viewModelScope.launch {
                // With showLoading false, the current lists stay on screen and the loading flag is
                // left untouched while the reload runs.
                if (showLoading) _state.value = _state.value.copy(isLoading = true)
                try {
                    val songs = deps.query.songSummaries()
                    val medleys = deps.query.medleySummaries()
                    val events = deps.query.eventSummaries()
                    // Snapshot personal de Inicio a partir de las estadísticas.
                    val statistics = deps.statistics.snapshot()
                    val snapshot =
                        homeSnapshot(
                            songs,
                            medleys,
                            events,
                            statistics,
                            deps.localUser.localUser(),
                            now(),
                        )
                    // La canción practicada más recientemente (los popurrís no cuentan).
                    val lastSong =
                        statistics.byTarget
                            .filter { !it.isMedley }
                            .maxByOrNull { it.lastPlayedAtEpochMs }
                    // lastSong is null when no song has statistics (for example, only medleys were
                    // played). In that case there is no last-played piece.
                    val lastPlayed =
                        lastSong?.let {
                            // The statistics may name a song that has no row in the catalogue. The
                            // title then falls back to the one recorded in the statistics.
                            val summary = songs.firstOrNull { s -> s.id.value == it.targetId }
                            // Hasta 3 acordes de apertura.
                            val chords =
                                deps.query.openingChords(
                                    SongId(it.targetId),
                                    OPENING_CHORDS,
                                )
                            // Sin acordes ni fila de catálogo no hay pieza que ofrecer.
                            if (chords.isEmpty() && summary == null) {
                                // A null here leaves the home screen with no last-played piece to
                                // offer.
                                null
                            } else {
                                LastPlayedPiece(
                                    SongId(it.targetId),
                                    title = summary?.title ?: it.targetTitle,
                                    chords = chords,
                                )
                            }
                        }
                    // Lists, snapshot and help state are written in a single copy, so observers
                    // never see songs from one read next to events from another. A successful read
                    // also clears any earlier message.
                    _state.value =
                        _state.value.copy(
                            songs = songs,
                            medleys = medleys,
                            events = events,
                            home = snapshot,
                            lastPlayed = lastPlayed,
                            helpEnabled = deps.help.isHelpEnabled(),
                            dismissedHints = ContextualHelp.dismissedIn(deps.help),
                            isLoading = false,
                            message = null,
                        )
                } catch (e: CancellationException) {
                    // Cancellation has to be rethrown. Otherwise the generic catch below would
                    // treat a superseded refresh as a read failure and write the error message
                    // over the state of the newer refresh.
                    throw e
                } catch (e: Exception) {
                    // Un fallo de lectura no debe romper la biblioteca; se muestra un mensaje amable.
                    _state.value =
                        _state.value.copy(
                            isLoading = false,
                            message = "No se pudo leer la biblioteca. Vuelve a intentarlo.",
                            isError = true,
                        )
                }
            }
    }

    fun onSongsQueryChange(value: String) {
        _state.value = _state.value.copy(songsQuery = value)
    }

    fun onMedleysQueryChange(value: String) {
        _state.value = _state.value.copy(medleysQuery = value)
    }

    fun onEventsQueryChange(value: String) {
        _state.value = _state.value.copy(eventsQuery = value)
    }

    /** Elegir el criterio de ordenación persiste la preferencia para las próximas sesiones. */
    fun setSongsOrder(order: SongOrder) {
        deps.viewPreferences.setSongsOrder(order)
        // The preference is saved before the state changes. The in-memory order therefore never
        // differs from what the next session will load.
        _state.value = _state.value.copy(songsOrder = order)
    }

    fun setMedleysOrder(order: MedleyOrder) {
        deps.viewPreferences.setMedleysOrder(order)
        _state.value = _state.value.copy(medleysOrder = order)
    }

    fun setEventsOrder(order: EventOrder) {
        deps.viewPreferences.setEventsOrder(order)
        _state.value = _state.value.copy(eventsOrder = order)
    }

    /**
     * Crea una canción (tipo de la primera sección, compás, subdivisiones y, opcionales, BPM y
     * tonalidad) y devuelve su id por [onCreated]. La etiqueta de la primera sección es la del tipo.
     */
    fun createSong(
        title: String,
        sectionKind: SectionKind,
        measures: Int,
        signature: TimeSignature,
        subdivisions: Int,
        tempoBpm: Int?,
        key: Key?,
        onCreated: (SongId) -> Unit,
    ) {
        viewModelScope.launch {
            val song =
                try {
                    deps.createSong.execute(
                        CreateSong.Input(
                            title = title,
                            firstSectionName = sectionKind.defaultLabel,
                            firstSectionKind = sectionKind,
                            firstSectionMeasures = measures,
                            measureStructure =
                                MeasureStructure(signature, subdivisions),
                            baseTempo = tempoBpm?.let(Tempo.Companion::ofOrNull),
                            baseKey = key,
                        )
                    )
                } catch (e: Exception) {
                    android.util.Log.w("ObyLibrary", "no se pudo crear la cancion", e)
                    _state.value =
                        _state.value.copy(
                            message = "No se pudo crear la canción. Vuelve a intentarlo.",
                            isError = true,
                        )
                    // On failure onCreated is never called, so the caller gets no id for a song
                    // that was not created.
                    return@launch
                }
            // refresh only starts a reload. onCreated runs without waiting for it to finish.
            refresh()
            onCreated(song.id)
        }
    }

    /** Crea un popurrí VACÍO (sin piezas aún); devuelve su id por [onCreated]. */
    fun createMedley(title: String, onCreated: (MedleyId) -> Unit) {
        viewModelScope.launch {
            val medley =
                try {
                    Medley(
                            id = deps.idGenerator().newMedleyId(),
                            title = title.ifBlank { "Popurrí" },
                            segments = emptyList(),
                        )
                        .also { deps.medleys.save(it) }
                } catch (e: Exception) {
                    android.util.Log.w("ObyLibrary", "no se pudo crear el popurri", e)
                    _state.value =
                        _state.value.copy(
                            message = "No se pudo crear el popurrí. Vuelve a intentarlo.",
                            isError = true,
                        )
                    return@launch
                }
            refresh()
            onCreated(medley.id)
        }
    }

    /**
     * Crea un concierto vacío: con título en blanco se llama "Concierto"; la fecha es opcional
     * (null o en blanco = sin fecha). Devuelve su id por [onCreated].
     */
    fun createEvent(title: String, date: String?, onCreated: (EventId) -> Unit) {
        viewModelScope.launch {
            val event =
                Event(
                    id = deps.idGenerator().newEventId(),
                    title = title.ifBlank { "Concierto" },
                    items = emptyList(),
                    date = date?.takeIf { it.isNotBlank() },
                )
            // Si falla el guardado, avisa y no refresca ni navega.
            try {
                deps.events.save(event)
            } catch (e: Exception) {
                _state.value =
                    _state.value.copy(
                        message = "No se pudo crear el concierto.",
                        isError = true,
                    )
                // Returning here skips both refresh and onCreated, so the caller gets no id for a
                // concert that was not saved.
                return@launch
            }
            refresh()
            onCreated(event.id)
        }
    }

    /**
     * Borrado directo de una canción, sin confirmar. Tras borrar, refresca; si el caso de uso
     * rechaza el borrado, muestra el motivo.
     */
    fun deleteSong(id: SongId) {
        viewModelScope.launch {
            try {
                val outcome = deps.deleteSong.execute(id)
                when (outcome) {
                    is DomainOutcome.Success -> {
                        _state.value = _state.value.copy(message = "Canción eliminada")
                        refresh()
                    }
                    is DomainOutcome.Rejected -> {
                        // Only the first validation issue is shown. If the rejection carries no
                        // issues, the generic text is used.
                        val why =
                            outcome.validation.issues.firstOrNull()?.let { EditorMessages.describe(it).message }
                                ?: "No se pudo eliminar."
                        _state.value = _state.value.copy(message = why, isError = true)
                    }
                }
            } catch (e: Exception) {
                android.util.Log.w("ObyLibrary", "no se pudo eliminar la cancion", e)
                _state.value =
                    _state.value.copy(
                        message = "No se pudo eliminar la canción. Vuelve a intentarlo.",
                        isError = true,
                    )
            }
        }
    }

    /**
     * Pide borrar una canción: la marca como pendiente de confirmar y después consulta el impacto
     * del borrado. La consulta es de solo lectura, así que cancelar ([cancelarBorradoDeCancion]) no
     * deja ningún efecto.
     */
    fun pedirBorradoDeCancion(id: SongId, titulo: String) {
        // Marca el diálogo AL INSTANTE (antes de consultar); el impacto llega después y
        // actualiza el mismo estado.
        _state.value =
            _state.value.copy(
                borradoDeCancion =
                    BorradoDeCancionPendiente(songId = id, titulo = titulo),
            )
        viewModelScope.launch {
            // Si el pendiente ya no es esta canción, no hay nada que consultar.
            val pendiente = _state.value.borradoDeCancion
            // The pending deletion may have been cancelled, or replaced by another song, before
            // this coroutine runs. This check stops a request that no longer applies from
            // querying.
            if (pendiente == null || pendiente.songId != id) return@launch
            val impact =
                try {
                    deps.deleteSong.impact(id)
                } catch (e: Exception) {
                    android.util.Log.w("ObyLibrary", "no se pudo consultar el uso de la cancion", e)
                    if (_state.value.borradoDeCancion?.songId != id) return@launch
                    // On failure the pending deletion is dropped. No dialog remains that could
                    // confirm a deletion whose impact is unknown.
                    _state.value =
                        _state.value.copy(
                            borradoDeCancion = null,
                            message = "No se pudo comprobar dónde se usa. No se ha eliminado nada.",
                            isError = true,
                        )
                    return@launch
                }
            // This replaces the pending entry with one that carries the impact, so the dialog can
            // show where the song is used.
            if (_state.value.borradoDeCancion?.songId != id) return@launch
            _state.value =
                _state.value.copy(
                    borradoDeCancion = BorradoDeCancionPendiente(id, titulo, false, impact),
                )
        }
    }

    /** Cancela el borrado pendiente sin tocar nada. */
    fun cancelarBorradoDeCancion() {
        _state.value = _state.value.copy(borradoDeCancion = null)
    }

    /**
     * Confirma el borrado pendiente ([quitaDePopurris] = decisión explícita sobre los popurrís).
     */
    fun confirmarBorradoDeCancion(quitaDePopurris: Boolean) {
        // If the deletion was already confirmed or cancelled, there is nothing to confirm.
        val pendiente = _state.value.borradoDeCancion ?: return
        // The pending entry is cleared before the deletion starts, so the dialog closes at once. A
        // second confirm then finds nothing and returns at the guard above, and the song is only
        // sent for deletion once.
        _state.value = _state.value.copy(borradoDeCancion = null)
        viewModelScope.launch {
            try {
                // quitaDePopurris is passed as the user decided it in the dialog. This path never
                // assumes a value for it.
                when (val outcome = deps.deleteSong.execute(pendiente.songId, quitaDePopurris)) {
                    is DomainOutcome.Success -> {
                        _state.value = _state.value.copy(message = "Canción eliminada")
                        refresh()
                    }
                    is DomainOutcome.Rejected -> {
                        // Only the first validation issue is shown. If the rejection carries no
                        // issues, the generic text is used.
                        val why =
                            outcome.validation.issues.firstOrNull()?.let { EditorMessages.describe(it).message }
                                ?: "No se pudo eliminar."
                        _state.value = _state.value.copy(message = why, isError = true)
                    }
                }
            } catch (e: Exception) {
                android.util.Log.w("ObyLibrary", "no se pudo eliminar la cancion", e)
                _state.value =
                    _state.value.copy(
                        message = "No se pudo eliminar la canción. Vuelve a intentarlo.",
                        isError = true,
                    )
            }
        }
    }

    /**
     * Borra un popurrí. Tras borrar, refresca y refleja un eventual `Rejected` del caso de uso en el
     * mensaje. Un fallo del adapter no rompe la biblioteca.
     */
    fun deleteMedley(id: MedleyId) {
        viewModelScope.launch {
            try {
                when (val outcome = deps.deleteMedley.execute(id)) {
                    is DomainOutcome.Success -> {
                        _state.value = _state.value.copy(message = "Popurrí eliminado")
                        refresh()
                    }
                    is DomainOutcome.Rejected -> {
                        // Only the first validation issue is shown. If the rejection carries no
                        // issues, the generic text is used.
                        val why =
                            outcome.validation.issues.firstOrNull()?.let { EditorMessages.describe(it).message }
                                ?: "No se pudo eliminar."
                        _state.value = _state.value.copy(message = why, isError = true)
                    }
                }
            } catch (e: Exception) {
                android.util.Log.w("ObyLibrary", "no se pudo eliminar el popurri", e)
                _state.value =
                    _state.value.copy(
                        message = "No se pudo eliminar el popurrí. Vuelve a intentarlo.",
                        isError = true,
                    )
            }
        }
    }

    /** Borra un concierto: borra, refresca y avisa; el fallo no rompe la biblioteca. */
    fun deleteEvent(id: EventId) {
        viewModelScope.launch {
            try {
                // This deletion returns no outcome to inspect. Any return without an exception
                // counts as success.
                deps.deleteEvent.execute(id)
            } catch (e: Exception) {
                android.util.Log.w("ObyLibrary", "no se pudo eliminar el concierto", e)
                _state.value =
                    _state.value.copy(
                        message = "No se pudo eliminar el concierto. Vuelve a intentarlo.",
                        isError = true,
                    )
                return@launch
            }
            _state.value = _state.value.copy(message = "Concierto eliminado")
            refresh()
        }
    }

    /** Descarta el mensaje actual. */
    fun clearMessage() {
        // isError is reset along with the text, so the next plain message is not shown as
        // an error.
        _state.value = _state.value.copy(message = null, isError = false)
    }

    /** Un tap en la X de un hint de ayuda lo descarta para siempre: se oculta y persiste. */
    fun dismissHintForever(hintId: String) {
        deps.help.dismissHint(hintId)
        // The local set is updated directly rather than re-read from help, so the hint disappears
        // at once without a refresh.
        _state.value = _state.value.copy(dismissedHints = _state.value.dismissedHints + hintId)
    }

}

/**
 * Filtro por texto: el título contiene el query recortado, sin distinguir
 * mayúsculas. Un query en blanco o vacío no filtra nada.
 */
internal fun String.matches(query: String): Boolean =
    query.isBlank() || contains(query.trim(), ignoreCase = true)
