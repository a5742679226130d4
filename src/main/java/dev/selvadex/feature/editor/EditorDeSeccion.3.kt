package dev.selvadex.feature.editor

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import dev.selvadex.application.presentation.SectionEditorState
import dev.selvadex.domain.music.Duration
import dev.selvadex.domain.music.timeSignatureAt
import dev.selvadex.ui.AvisoEnLinea
import dev.selvadex.ui.LocalTinta
import dev.selvadex.ui.Medidas
import dev.selvadex.ui.Tipografia
import dev.selvadex.ui.TonoDeEstado

// Dibuja la rejilla de acordes de una sección: un bloque por compás, con su cabecera y sus celdas.
@Composable
fun RejillaDeAcordes(
    ui: SectionEditorState,
    onCelda: (Int, Int) -> Unit,
    onFormula: (Int) -> Unit,
) {
    val tinta = LocalTinta.current
    // Una sección abierta no tiene compases, así que no hay rejilla que ofrecer: se dice con una
    // frase.
    if (ui.isOpen || ui.measureCount == 0) {
        AvisoEnLinea(
            mensaje = "Esta sección es abierta: no tiene compases, así que no hay dónde situar " +
                "los acordes. Ponle compases para poder escribirlos.",
            tono = TonoDeEstado.NEUTRO,
        )
        return
    }

    BoxWithConstraints(Modifier.fillMaxWidth()) {
        // La columna nace del ANCHO disponible.
        val ocupadoMaximo = (0 until ui.measureCount).maxOf { ui.beatSlotsInMeasure(it) }
        val cel = Medidas.celdaDeAcorde
        // This is how many cells of width cel fit with a 4dp gap between each pair, since n cells
        // need n·cel + (n−1)·4dp. With 300dp and a 56dp cell, 304 / 60 gives 5.
        val porConSeparacion = ((maxWidth + 4.dp) / (cel + 4.dp)).toInt()
        // If the width is narrower than one cell, there is still one column.
        val columnas = porConSeparacion.coerceAtLeast(1)

        // La celda se estira para que los huecos de un compás comparen con los de su vecino, que
        // es lo que enseña una rejilla.
        val porGrupo = minOf(ocupadoMaximo.coerceAtLeast(1), columnas)
        // Each cell shares the row width with its group's 4dp gaps but never shrinks below cel.
        // With 300dp and porGrupo 4, (300 − 12) / 4 gives 72dp.
        val huecoDeGrupo =
            maxOf(cel, (maxWidth - 4.dp * (porGrupo - 1)) / porGrupo)

        // Un compás puede rebasarlo; se parte en filas sin perder las columnas.
        Column(verticalArrangement = Arrangement.spacedBy(Medidas.aireMini)) {
            for (compas in 0 until ui.measureCount) {
                val celdas = ui.chordsInMeasure(compas)
                val mtus = ui.beatSlotsInMeasure(compas)
                val formula = ui.section.timeSignatureAt(compas)
                // This is only true for a Measured duration with a change at this measure index.
                // Any other duration counts as no change.
                val pun = (ui.section.duration as? Duration.Measured)
                    ?.changes?.any { it.atMeasureIndex == compas } ?: false

                // Cabecera y celdas de un compás van juntas en una columna.
                Column(Modifier.fillMaxWidth()) {
                    // La cabecera también ABRE la fórmula.
                    Row(
                        Modifier
                            .fillMaxWidth()
                            .clip(RoundedCornerShape(Medidas.radioPequeno))
                            .clickable { onFormula(compas) }
                            .clearAndSetSemantics {
                                // Measures are shown counting from 1, while the callbacks still
                                // receive the 0-based index.
                                contentDescription = "Compás ${compas + 1}, $formula" +
                                    if (pun) ", cambio" else ""
                            }
                            .padding(
                                horizontal = Medidas.aireMini,
                                vertical = 2.dp,
                            ),
                        horizontalArrangement = Arrangement.spacedBy(Medidas.airePequeno),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text(
                            (compas + 1).toString(),
                            color = tinta.textoPrincipal,
                            maxLines = 1,
                            style = Tipografia.cifra,
                        )
                        // Un cambio va MARCADO AQUÍ.
                        Text(
                            if (pun) "$formula cambio" else formula.toString(),
                            color = if (pun) tinta.progreso else tinta.textoSecundario,
                            style = Tipografia.mini,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                    }

                    // Los MTU del compás se parten en grupos por ESTA ANCHURA; cada grupo es una
                    // fila de celdas.
                    Column(verticalArrangement = Arrangement.spacedBy(Medidas.aireMini)) {
                        // This is ceiling division, so a final partial group still gets a row.
                        // With mtus 7 and porGrupo 3, there are 3 rows: 0–2, 3–5 and 6. When mtus
                        // is 0, no rows are drawn.
                        val grupos = (mtus + porGrupo - 1) / porGrupo
                        for (g in 0 until grupos) {
                            val primero = g * porGrupo
                            // The last group stops at mtus rather than at a full porGrupo.
                            val ultimo = minOf(primero + porGrupo, mtus)
                            Row(
                                horizontalArrangement = Arrangement.spacedBy(Medidas.aireMini),
                                verticalAlignment = Alignment.Top,
                            ) {
                                for (mtu in primero until ultimo) {
                                    // A slot with no chord passes null, giving an empty cell. If
                                    // several chords share a slot, only the first one is shown.
                                    val acorde = celdas.firstOrNull { it.mtuInMeasure == mtu }
                                    CeldaDeAcorde(
                                        compas = compas,
                                        mtu = mtu,
                                        evento = acorde,
                                        anchura = huecoDeGrupo,
                                        cuentaCompas = mtus > 1,
                                        alPulsar = { onCelda(compas, mtu) },
                                    )
                                }
                            }
                        }

                        // Lo que no ha encontrado hueco en la rejilla se DICE.
                        val descolgados = ui.chordsOutsideGrid(compas)
                        if (descolgados.isNotEmpty()) {
                            // The count is worded in the singular for one chord and in the plural
                            // otherwise.
                            val cuantos = if (descolgados.size == 1) {
                                "1 acorde"
                            } else {
                                "${descolgados.size} acordes"
                            }
                            Text(
                                "Este compás guarda $cuantos más, en posiciones que esta rejilla " +
                                    "no enseña. " +
                                    if (descolgados.size == 1) {
                                        "No se ha borrado."
                                    } else {
                                        "No se han borrado."
                                    },
                                // Descripción para quien lee esto con un lector de pantalla.
                                modifier = Modifier.semantics {
                                    // The screen reader hears this text instead of the visible
                                    // one, and the wording is the same for one chord or several.
                                    contentDescription =
                                        "Aviso: este compás guarda $cuantos en posiciones que " +
                                            "la rejilla no enseña. Se conservan."
                                },
                                color = tinta.textoSecundario,
                                style = Tipografia.mini,
                                maxLines = 2,
                            )
                        }
                    }
                }
            }
        }
    }
}
