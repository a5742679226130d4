/*
 * Describes a run-through: its passes, an optional duration with a reason when absent, effective
 * BPM and missing references.
 */
package dev.selvadex.application.usecase

data class RecorridoDeEjecucion(
    val titulo: String,
    val pasos: List<PasoDelRecorrido>,
    val duracionEstimadaMs: Long?,
    val porQueNoHayDuracion: String? = null,
    val bpmEfectivo: Int,
    val referenciasQueFaltan: List<String> = emptyList(),
) {
    val totalDePasadas: Int get() = pasos.size
}
