package dev.selvadex.application.stats

/**
 * Fila del agregado por objetivo (canción o medley).
 *
 * Cuenta cuántas ejecuciones fueron completas y cuántas parciales
 * ([completeCount] / [partialCount]) más la fecha de la última vez que se tocó.
 */
data class ExecutionSummary(
    val targetId: String,
    val targetTitle: String,
    /** true = medley, false = canción. */
    val isMedley: Boolean,
    val completeCount: Int,
    val partialCount: Int,
    /** Fecha de la última interpretación, en milisegundos desde epoch. */
    val lastPlayedAtEpochMs: Long,
) {
    /** Total de veces interpretado (completas + parciales). */
    val totalCount: Int get() = completeCount + partialCount
}
