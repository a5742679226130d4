package dev.selvadex.app.stats

import dev.selvadex.application.stats.ExecutedEvent
import dev.selvadex.application.stats.ExecutionSummary
import dev.selvadex.application.stats.StatisticsSnapshot

/**
 * Estado de la pantalla de Estadísticas. Consume el `StatisticsSnapshot` ya agregado por
 * `StatisticsRepository.snapshot()`.
 *
 * Invariantes:
 *  - Nunca fabrica números: con [snapshot] == null los conteos son 0, no se inventa nada.
 *  - Un fallo al leer se ETIQUETA ([falloDeLectura]) y no se confunde con un histórico vacío.
 */
data class StatisticsUiState(
    /** Hay una lectura en curso (la primera o un reintento). */
    val isLoading: Boolean = true,
    /** Último agregado leído con éxito; null antes de la primera lectura o si falló siempre. */
    val snapshot: StatisticsSnapshot? = null,
    /**
     * La última lectura FALLÓ (excepción real, no "histórico vacío"). El [snapshot] que pueda
     * conservarse de una lectura anterior sigue mostrándose, pero etiquetado.
     */
    val falloDeLectura: Boolean = false,
) {
    /**
     * With no snapshot every list is empty, so counts fall to zero and nothing is invented.
     * isEmpty is false in that case, so loading or a failed first read never looks like an empty
     * history. totalExecutions adds both lists, e.g. songs 3 and 2 plus a medley of 4 gives 9.
     */
    val songs: List<ExecutionSummary> get() = snapshot?.songs ?: emptyList()
    val medleys: List<ExecutionSummary> get() = snapshot?.medleys ?: emptyList()
    val events: List<ExecutedEvent> get() = snapshot?.byEvent ?: emptyList()

    /** Sin ejecuciones registradas (histórico vacío leído con éxito). */
    val isEmpty: Boolean get() = snapshot?.isEmpty ?: false

    /** El fallo de lectura convive con un histórico anterior ya leído (se sigue mostrando + etiqueta). */
    val datosDeUnaLecturaAnterior: Boolean get() = falloDeLectura && snapshot != null

    /** El fallo impidió cualquier lectura: no hay conteos que mostrar, solo la etiqueta. */
    val sinDatosPorFallo: Boolean get() = falloDeLectura && snapshot == null

    /** Total de ejecuciones (canciones + medleys). */
    val totalExecutions: Int get() = songs.sumOf { it.totalCount } + medleys.sumOf { it.totalCount }
}
