package dev.selvadex.application.stats

/**
 * Posición observada durante una reproducción, con los datos necesarios para registrar su
 * ejecución. [progress] es la fracción `0..1` dentro del ítem (o null si no se conoce).
 */
data class ExecutionPosition(
    val itemIndex: Int,
    val itemCount: Int,
    val targetId: String,
    val itemTitle: String,
    val isMedley: Boolean,
    val finished: Boolean,
    val progress: Float?,
)
