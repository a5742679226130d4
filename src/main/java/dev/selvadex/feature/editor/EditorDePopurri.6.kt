package dev.selvadex.feature.editor

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import dev.selvadex.application.presentation.SongOption
import dev.selvadex.application.presentation.label
import dev.selvadex.domain.music.Segment
import dev.selvadex.ui.Glifo
import dev.selvadex.ui.LocalTinta
import dev.selvadex.ui.Medidas
import dev.selvadex.ui.Pastilla
import dev.selvadex.ui.PastillaDeEstado
import dev.selvadex.ui.TeclaDeIcono
import dev.selvadex.ui.Tinta
import dev.selvadex.ui.Tipografia
import dev.selvadex.ui.TonoDeEstado

// Composables that draw one row of a song piece in the editor and the row of tags that
// describes that piece.

@Composable
private fun PastillasDeLaPieza(
    segment: Segment,
    terminaSinResolver: Boolean
) {
    val tinta = LocalTinta.current
    FlowRow(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(Medidas.airePequeno),
        verticalArrangement = Arrangement.spacedBy(Medidas.airePequeno)
    ) {
        Pastilla(text = "Canción")
        // A repeat count of 1 or less shows no tag, so only real repeats are marked.
        if (segment.repeat.times > 1) {
            Pastilla(
                text = "×${segment.repeat.times} veces",
                color = tinta.textoPrincipal
            )
        }
        Pastilla(
            text = segment.transition.label(),
            color = tinta.textoSecundario
        )
        if (terminaSinResolver) {
            PastillaDeEstado(text = "Termina abierta", tone = TonoDeEstado.PROBLEMA)
        }
    }
}

/**
 * The ColumnScope receiver means this can only be called inside a Column.
 */
@Composable
private fun ColumnScope.FilaDePiezaContent(
    numero: Int,
    tinta: Tinta,
    etiqueta: String,
    terminaSinResolver: Boolean,
    segment: Segment,
    option: SongOption?,
    onOpciones: () -> Unit
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(Medidas.airePequeno),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            text = numero.toString(),
            color = tinta.textoSecundario,
            style = Tipografia.cifra,
            maxLines = 1
        )
        // The weighted column takes all width left between the number and the options button, so
        // both keep their natural size.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(Medidas.airePequeno)
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(Medidas.airePequeno),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The weight makes the title take only the space left after the status tag, so a
                // long title is cut with an ellipsis instead of pushing the tag out of the row.
                Text(
                    text = option?.title ?: "No disponible",
                    modifier = Modifier.weight(1f),
                    color = tinta.textoPrincipal,
                    style = Tipografia.titulo,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
                // With no option, "No disponible" appears twice: once as the title and once as a
                // problem tag.
                if (option == null) {
                    PastillaDeEstado(text = "No disponible", tone = TonoDeEstado.PROBLEMA)
                }
            }
            Text(
                text = etiqueta,
                color = tinta.textoSecundario,
                style = Tipografia.secundario,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
            PastillasDeLaPieza(segment, terminaSinResolver)
        }
        // The description includes the row number so each row's button reads differently to
        // accessibility services.
        TeclaDeIcono(
            glifo = Glifo.PUNTOS,
            descripcion = "Opciones de la pieza $numero",
            onClick = onOpciones
        )
    }
}
