package dev.selvadex.feature.library

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.text.style.TextOverflow
import dev.selvadex.application.port.EventSummary
import dev.selvadex.ui.Boton
import dev.selvadex.ui.AvisoEnLinea
import dev.selvadex.ui.Glifo
import dev.selvadex.ui.LocalTinta
import dev.selvadex.ui.Medidas
import dev.selvadex.ui.TeclaDeIcono
import dev.selvadex.ui.Tarjeta
import dev.selvadex.ui.TiraDeEslabones
import dev.selvadex.ui.Tipografia
import dev.selvadex.ui.TonoDeEstado

@Composable
private fun FilaDeConcierto(
    concierto: EventSummary,
    onAbrir: () -> Unit,
    onTocar: () -> Unit,
    onOpciones: () -> Unit
) {
    val tinta = LocalTinta.current

    Tarjeta(padding = PaddingValues(Medidas.aireMedio)) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(Medidas.airePequeno),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Clipping before clickable keeps the ripple inside the rounded corners.
            // clearAndSetSemantics replaces the children's semantics, so a screen reader hears
            // this column as one button. The play and options keys sit outside it and keep their
            // own labels.
            Column(
                modifier = Modifier
                    .weight(1f)
                    .clip(RoundedCornerShape(Medidas.radioCampo))
                    .clickable(onClick = onAbrir)
                    .clearAndSetSemantics {
                        contentDescription = descripcionDeConcierto(concierto)
                        role = Role.Button
                    },
                verticalArrangement = Arrangement.spacedBy(Medidas.airePequeno),
                horizontalAlignment = Alignment.Start
            ) {
                Text(
                    text = concierto.title,
                    style = Tipografia.titulo,
                    color = tinta.textoPrincipal,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
                // Gives one entry per item, null slots included, with true only where the item is
                // present, so the strip's length always matches items.
                TiraDeEslabones(
                    obligatorios = concierto.items.map { it != null }
                )
                Text(
                    text = datosDeConcierto(concierto),
                    style = Tipografia.secundario,
                    color = tinta.textoSecundario,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis
                )
                // This warning and the play button depend on the same flag, so each row shows
                // exactly one of the two.
                if (!concierto.isExecutable) {
                    AvisoEnLinea(
                        texto = "Le falta contenido para poder tocarse.",
                        tono = TonoDeEstado.BORRADOR
                    )
                }
            }
            Row(
                horizontalArrangement = Arrangement.spacedBy(Medidas.aire),
                verticalAlignment = Alignment.CenterVertically
            ) {
                if (concierto.isExecutable) {
                    Boton(
                        etiqueta = "Tocar",
                        onClick = onTocar,
                        icono = Glifo.PLAY,
                        accionEnEscena = true,
                        etiquetaSemanticaExplicita = "Entrar en directo con ${concierto.title}"
                    )
                }
                // Options are offered even when the event cannot be played.
                TeclaDeIcono(
                    icono = Glifo.PUNTOS,
                    descripcionSemantica = "Opciones de ${concierto.title}",
                    onClick = onOpciones
                )
            }
        }
    }
}

/**
 * Loading takes precedence over empty. Each count appears only when above zero, in the singular
 * only at exactly 1. For example, songs=3, medleys=1, events=0 gives "3 canciones · 1 popurrí".
 */
private fun cuandoHablabaElRepertorio(ui: LibraryUiState): String {
    if (ui.isLoading) return "Leyendo…"
    if (ui.isEmpty) return "Todavía vacío"
    val partes = mutableListOf<String>()
    val conteos = ui.home.counts
    if (conteos.songs > 0) {
        partes += if (conteos.songs == 1) "1 canción" else "${conteos.songs} canciones"
    }
    if (conteos.medleys > 0) {
        partes += if (conteos.medleys == 1) "1 popurrí" else "${conteos.medleys} popurrís"
    }
    if (conteos.events > 0) {
        partes += if (conteos.events == 1) "1 concierto" else "${conteos.events} conciertos"
    }
    val resumen = partes.joinToString(" · ")
    // If no count is above zero even though isEmpty is false, the text still falls back to the
    // empty message.
    return if (resumen.isBlank()) "Todavía vacío" else resumen
}
