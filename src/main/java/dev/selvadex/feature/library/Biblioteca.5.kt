package dev.selvadex.feature.library

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import dev.selvadex.application.port.MedleySummary
import dev.selvadex.ui.Boton
import dev.selvadex.ui.Glifo
import dev.selvadex.ui.Medidas
import dev.selvadex.ui.PastillaDeEstado
import dev.selvadex.ui.Tarjeta
import dev.selvadex.ui.TeclaDeIcono
import dev.selvadex.ui.Tipografia
import dev.selvadex.ui.TiraDeEslabones
import dev.selvadex.ui.TonoDeEstado
import dev.selvadex.ui.localTinta

/**
 * Fila de un popurrí: ficha con el nombre, la tira de estado de sus eslabones y la cadena del
 * popurrí (con la pastilla «Borrador» si no es ejecutable); al lado, «Tocar» (solo si es
 * ejecutable) y los tres puntos, que abren las opciones. Pulsar la ficha la abre.
 */
@Composable
private fun FilaDePopurri(
    summary: MedleySummary,
    onAbrir: () -> Unit,
    onTocar: () -> Unit,
    onOpciones: () -> Unit,
) {
    val tinta = localTinta.current
    // The card's description joins the title and the same chain shown below it.
    val descripcion = "Popurrí ${summary.title}: ${cadenaDePopurri(summary)}"
    Tarjeta(
        onClick = onAbrir,
        descripcion = descripcion,
        padding = PaddingValues(
            start = Medidas.aireMedio,
            top = Medidas.aire,
            end = Medidas.aireMini,
            bottom = Medidas.aire,
        ),
        compacta = true,
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(Medidas.airePequeno),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Weight 1 gives this column whatever width the action row leaves, so the action row
            // always keeps its full size.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(Medidas.airePequeno),
            ) {
                // Nombre en grande, en una sola línea.
                Text(
                    text = summary.title,
                    color = tinta.textoPrincipal,
                    style = Tipografia.titulo,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                // One entry per source, in order: true where the source is set, false where the
                // slot is null, so empty slots still show in the strip.
                TiraDeEslabones(
                    estados = summary.sources.map { it != null },
                )
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(Medidas.airePequeno),
                ) {
                    // The weight with fill = false lets the chain take only the width it needs,
                    // yet shrink and end in an ellipsis when space runs short, so the «Borrador»
                    // pill after it is never pushed out of the row.
                    Text(
                        text = cadenaDePopurri(summary),
                        modifier = Modifier.weight(1f, fill = false),
                        color = tinta.textoSecundario,
                        style = Tipografia.secundario,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                    // The pill here and the «Tocar» button below are exclusive: a medley shows
                    // exactly one of them.
                    if (!summary.isExecutable) {
                        PastillaDeEstado(texto = "Borrador", tono = TonoDeEstado.BORRADOR)
                    }
                }
            }
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(Medidas.aire),
            ) {
                if (summary.isExecutable) {
                    Boton(
                        texto = "Tocar",
                        onClick = onTocar,
                        descripcion = "Entrar en directo con ${summary.title}",
                        icono = Glifo.PLAY,
                        destacado = true,
                    )
                }
                // Puntitos: acciones sobre el popurrí.
                TeclaDeIcono(
                    glifo = Glifo.PUNTOS,
                    description = "Opciones de ${summary.title}",
                    onClick = onOpciones,
                )
            }
        }
    }
}
