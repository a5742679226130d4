/*
 * Runs inside a coroutine: seguir checks the widths, then streams playhead values to
 * ColectorDeDesplazamiento, which turns each value into a scroll offset.
 */
package dev.selvadex.feature.live

import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.snapshotFlow

// Sigue la posición del playhead y desplaza la línea de tiempo mientras haya
// contenido que desplazar.
internal class SeguimientoDelPlayhead(
    private val anchoDeLaCancion: Float,
    private val anchoDelContenido: Float,
    private val anchoVisible: Float,
    private val posicionDelPlayhead: MutableFloatState,
    private val estadoDeDesplazamiento: ScrollState
) {
    suspend fun seguir() {
        // Avoids the collector dividing by a zero or negative song width.
        if (anchoDeLaCancion <= 0f) return
        // E.g. content 1200 and visible 800 give 400, while content 500 and visible 600 clamp to
        // 0.
        val maximo = (anchoDelContenido - anchoVisible).coerceAtLeast(0f)
        if (maximo <= 0f) return
        // Suspends until cancelled, and snapshotFlow skips repeated equal values.
        snapshotFlow { posicionDelPlayhead.floatValue }
            .collect(
                ColectorDeDesplazamiento(
                    anchoDeLaCancion,
                    anchoDelContenido,
                    anchoVisible,
                    maximo,
                    estadoDeDesplazamiento
                )
            )
    }
}
