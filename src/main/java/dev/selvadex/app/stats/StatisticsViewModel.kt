package dev.selvadex.app.stats

import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import dev.selvadex.application.stats.StatisticsRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * ViewModel de la pantalla de Estadísticas. Carga [StatisticsRepository.snapshot] al crearse;
 * [load] repite la lectura. NUNCA fabrica números: el estado de partida es vacío/cargando, y un
 * fallo de lectura se marca como tal ([StatisticsUiState.falloDeLectura]) sin crashear.
 */
class StatisticsViewModel(private val statistics: StatisticsRepository) : ViewModel() {

    /**
     * Starts loading with no snapshot, so the first frame shows loading, never zero counts.
     */
    private val _state = MutableStateFlow(StatisticsUiState())
    val state: StateFlow<StatisticsUiState> = _state.asStateFlow()

    init {
        load()
    }

    /** (Re)lee el agregado. El snapshot anterior se conserva hasta que la nueva lectura resuelve. */
    fun load() {
        // Each call launches its own coroutine and earlier ones are not cancelled, so overlapping
        // reads end with whichever finishes last.
        viewModelScope.launch {
            // Captured before the loading state so it can survive both that state and a failure.
            val anterior = _state.value.snapshot
            // A fresh state clears falloDeLectura while the retry runs.
            _state.value = StatisticsUiState(isLoading = true, snapshot = anterior)
            try {
                val nuevo = statistics.snapshot()
                // Success replaces the snapshot even when the history is empty.
                _state.value = StatisticsUiState(isLoading = false, snapshot = nuevo)
            } catch (e: Exception) {
                // Fallo real es fallo, NO "histórico vacío": se etiqueta y no se inventa nada.
                // Se conserva el último agregado ya leído para no ocultarlo por un fallo posterior.
                Log.w("ObyStats", "no se pudo leer el resumen de estadisticas", e)
                _state.value = StatisticsUiState(
                    isLoading = false,
                    snapshot = anterior,
                    falloDeLectura = true,
                )
            }
        }
    }

    companion object {
        /**
         * Needed because the repository must reach the constructor; a no-argument default factory
         * cannot supply it.
         */
        fun factory(statistics: StatisticsRepository): ViewModelProvider.Factory = viewModelFactory {
            initializer {
                StatisticsViewModel(statistics)
            }
        }
    }
}
