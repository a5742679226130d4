package dev.selvadex.feature.live

import androidx.compose.foundation.ScrollState
import kotlinx.coroutines.flow.FlowCollector
import kotlin.math.abs

// Desplaza la línea de tiempo para que el playhead quede al 35 % del ancho
// visible, sin pasar de los límites del contenido.
internal class ColectorDeDesplazamiento(
    private val anchoDeLaCancion: Float,
    private val anchoDelContenido: Float,
    private val anchoVisible: Float,
    private val maximo: Float,
    private val estadoDeDesplazamiento: ScrollState
) : FlowCollector<Float> {
    override suspend fun emit(value: Float) {
        // Maps song position to content pixels; 30 of 120 over 4000 px gives 1000.
        val cursor = value / anchoDeLaCancion * anchoDelContenido
        // With 1000 px visible, 1000 - 350 = 650, clamped to 0..maximo, then truncated.
        val destino = (cursor - anchoVisible * 0.35f).coerceIn(0f, maximo).toInt()
        if (abs(destino - estadoDeDesplazamiento.value) > 0) {
            estadoDeDesplazamiento.scrollTo(destino)
        }
    }
}
