package dev.selvadex.application.stats

import dev.selvadex.domain.identity.EventId

/**
 * Acumula los runtimes de los targets (ítems del rundown) mientras se reproduce. Detecta el inicio de
 * cada target, su fin y las salidas a medias, y los persiste en [statistics].
 */
class ExecutionRecorder(
    private val statistics: StatisticsRepository,
    private val eventId: EventId,
    private val eventTitle: String,
) {
    /** Target actualmente en curso, o null si no hay uno abierto. */
    private var abierto: Abierto? = null

    /** Se llama en cada cambio de posición durante la reproducción del evento. */
    suspend fun onPosition(position: ExecutionPosition, nowEpochMs: Long) {
        val actual = abierto
        // A finished position counts as completion only for the same item index. A finished
        // position on another index falls to the change branch below.
        when {
            // Sin target abierto: abre el target en curso.
            actual == null -> abrir(position, nowEpochMs)
            // El evento ha terminado: cierra el target en curso como completo.
            position.finished && position.itemIndex == actual.itemIndex -> {
                actual.progressMaximo = 1f
                // The state is cleared before the suspending record call. If recording throws, the
                // next position opens a fresh target instead of retrying this one.
                abierto = null
                registrar(actual, nowEpochMs, completa = true)
            }
            // Sigue el mismo target: actualiza el progreso máximo alcanzado.
            position.itemIndex == actual.itemIndex && position.targetId == actual.targetId -> {
                val progreso = progressOf(position)
                if (progreso > actual.progressMaximo) actual.progressMaximo = progreso
            }
            // Cambió de target: cierra el anterior como salida a medias y abre el nuevo.
            else -> {
                abierto = null
                registrar(actual, nowEpochMs, completa = false)
                abrir(position, nowEpochMs)
            }
        }
    }

    /**
     * Se llama al salir de la reproducción (salida a medias o fin). Cierra el target en curso.
     * Si el evento llegó a su final, [onPosition] ya lo habrá cerrado como completo.
     */
    suspend fun onLeave(nowEpochMs: Long) {
        val actual = abierto ?: return
        abierto = null
        registrar(actual, nowEpochMs, completa = false)
    }

    /** Descarta el target en curso sin registrarlo. */
    fun discard() {
        // Nothing is written here, even when playback advanced.
        abierto = null
    }

    /**
     * Unknown progress counts as 0. A target that never reports progress is therefore recorded
     * only when it finishes.
     */
    private fun progressOf(position: ExecutionPosition): Float =
        (position.progress ?: 0f).coerceIn(0f, 1f)

    private fun abrir(position: ExecutionPosition, nowEpochMs: Long) {
        val progress = progressOf(position)
        abierto = Abierto(
            itemIndex = position.itemIndex,
            targetId = position.targetId,
            targetTitle = position.itemTitle,
            isMedley = position.isMedley,
            startedAtEpochMs = nowEpochMs,
            progressAlAbrir = progress,
            progressMaximo = progress,
        )
    }

    /**
     * Registra el target en curso si hay evidencia de que se reprodujo. Un target cerrado por cambiar
     * a otro (no completo) solo se cuenta si llegó a reproducir algún tramo más allá del punto en el
     * que arrancó; en caso contrario no se registra.
     */
    private suspend fun registrar(actual: Abierto, nowEpochMs: Long, completa: Boolean) {
        // A target closed without completing is recorded only if playback advanced past where it
        // opened. Opened at 0.40 after a jump and left at 0.40: nothing is recorded. Reaching 0.55
        // gives extentPercent 55.
        val reprodujo = completa || actual.progressMaximo > actual.progressAlAbrir
        if (!reprodujo) return
        // A partial run is capped at 99, so only a completed run reports 100. A maximum of 0.999
        // gives 99.
        statistics.record(
            ExecutionRecord(
                eventId = eventId,
                eventTitle = eventTitle,
                targetId = actual.targetId,
                targetTitle = actual.targetTitle,
                isMedley = actual.isMedley,
                startedAtEpochMs = actual.startedAtEpochMs,
                finishedAtEpochMs = nowEpochMs,
                partial = !completa,
                extentPercent = if (completa) 100 else ((actual.progressMaximo * 100f).toInt()).coerceIn(0, 99),
            ),
        )
    }

    /** Estado acumulado del target en curso. */
    private class Abierto(
        val itemIndex: Int,
        val targetId: String,
        val targetTitle: String,
        val isMedley: Boolean,
        val startedAtEpochMs: Long,
        /** Progreso (0..1) con el que se abrió el target, para distinguir avance real de salto. */
        val progressAlAbrir: Float,
        /** Progreso máximo (0..1) alcanzado dentro del target. */
        var progressMaximo: Float,
    )
}
