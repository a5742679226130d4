package dev.selvadex.feature.live

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import dev.selvadex.application.live.LiveState
import dev.selvadex.application.live.nextChordChange
import dev.selvadex.ui.Boton
import dev.selvadex.ui.BotonDeTexto
import dev.selvadex.ui.Glifo
import dev.selvadex.ui.Icono
import dev.selvadex.ui.LocalTinta
import dev.selvadex.ui.Medidas
import dev.selvadex.ui.Tipografia

/** Alto fijo de la banda de anticipación en el escenario vertical. */
val ALTO_DE_BANDA_EN_DIRECTO: Dp = 96.dp

/** Alto de cada fila de lo que viene. */
private val ALTO_DE_FILA = 40.dp

/**
 * Cuándo entra el próximo cifrado, contado desde el pulso vivo: en pulsos dentro del mismo compás,
 * en compases si cae más lejos.
 */
fun cuandoEntraElCifrado(mismoCompas: Boolean, pulsosQueFaltan: Int, compasesQueFaltan: Int): String = when {
    mismoCompas && pulsosQueFaltan <= 0 -> "Entra ahora"
    mismoCompas && pulsosQueFaltan == 1 -> "Entra en 1 pulso"
    mismoCompas -> "Entra en $pulsosQueFaltan pulsos"
    compasesQueFaltan <= 1 -> "Entra en el próximo compás"
    else -> "Entra en $compasesQueFaltan compases"
}

/**
 * La banda de anticipación: el aviso de la ejecución si lo hay (guía, espera del concierto o del
 * director, ayuda) y, si no, lo que viene: el próximo cifrado y la próxima sección, tantas filas
 * como quepan en [altura].
 */
@Composable
fun BandaDeAnticipacion(
    live: LiveState,
    aviso: Aviso?,
    onPlayPausa: () -> Unit,
    onAyudaEntendido: () -> Unit,
    onAyudaNoVolver: () -> Unit,
    altura: Dp,
    modifier: Modifier = Modifier,
    onContinuarConcierto: () -> Unit = onPlayPausa,
) {
    val tinta = LocalTinta.current
    Column(
        modifier
            .fillMaxWidth()
            .height(altura)
            .clip(RoundedCornerShape(Medidas.radioTarjeta))
            .background(tinta.superficie)
            .padding(horizontal = Medidas.aire, vertical = Medidas.aireMini),
        verticalArrangement = Arrangement.spacedBy(Medidas.aireMini, Alignment.CenterVertically),
    ) {
        when (aviso) {
            is Aviso.Guia -> Renglon(Glifo.GUIAS, aviso.texto, destacado = true)
            is Aviso.Ayuda -> {
                Renglon(Glifo.AYUDA, aviso.texto)
                Row(horizontalArrangement = Arrangement.spacedBy(Medidas.airePequeno)) {
                    BotonDeTexto("Entendido", onAyudaEntendido)
                    BotonDeTexto("No volver a mostrar", onAyudaNoVolver)
                }
            }
            is Aviso.EsperaDeConcierto -> {
                Renglon(
                    Glifo.RELOJ,
                    "Terminó «${aviso.espera.itemTerminadoTitulo}». Sigue «${aviso.espera.itemSiguienteTitulo}».",
                )
                Boton("Continuar el concierto", onContinuarConcierto, glifo = Glifo.PLAY, compacto = true)
            }
            Aviso.Espera -> Renglon(Glifo.RELOJ, "Esperando al director")
            null -> {
                val filas = loQueViene(live)
                // At least one row always shows, even when the band is shorter than a row.
                val caben = (altura / ALTO_DE_FILA).toInt().coerceAtLeast(1)
                if (filas.isEmpty()) {
                    Renglon(Glifo.NOTA, "Nada más por delante")
                } else {
                    filas.take(caben).forEach { FilaQueViene(it) }
                }
            }
        }
    }
}

/** Lo que viene: el próximo cifrado con cuándo entra y la próxima sección con su cuenta atrás. */
private fun loQueViene(live: LiveState): List<FilaDeLoQueViene> = listOfNotNull(
    live.nextChordChange?.let {
        FilaDeLoQueViene(it.symbol, cuandoEntraElCifrado(it.sameMeasure, it.beatsAway, it.measuresAway))
    },
    live.nextSectionName?.let { FilaDeLoQueViene(it, live.countdownLabel) },
)

@Composable
private fun FilaQueViene(fila: FilaDeLoQueViene) {
    val tinta = LocalTinta.current
    Row(
        Modifier.fillMaxWidth().height(ALTO_DE_FILA),
        horizontalArrangement = Arrangement.spacedBy(Medidas.airePequeno),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        fila.cifrado?.let {
            Text(it, color = tinta.siguiente, style = Tipografia.cifraMedia, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
        fila.cuenta?.let {
            Text(it, color = tinta.textoSecundario, style = Tipografia.secundario, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
    }
}

@Composable
private fun Renglon(glifo: Glifo, texto: String, destacado: Boolean = false) {
    val tinta = LocalTinta.current
    val color = if (destacado) tinta.acento else tinta.textoPrincipal
    Row(
        horizontalArrangement = Arrangement.spacedBy(Medidas.airePequeno),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icono(glifo, color, Medidas.iconoPequeno)
        Text(
            texto,
            color = color,
            style = if (destacado) Tipografia.titulo else Tipografia.cuerpo,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
        )
    }
}
