package dev.selvadex.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.material3.Text
import androidx.compose.foundation.shape.RoundedCornerShape

// Segmented selector: one tappable tab per option, with the chosen
// tab highlighted and described to accessibility services.
@Composable
fun ControlSegmentado(
    opciones: List<String>,
    seleccionada: Int,
    onElegir: (Int) -> Unit,
    modifier: Modifier = Modifier,
    descripcionDe: ((Int) -> String?)? = null,
) {
    val tinta = LocalTinta.current
    // One shape serves the row's glass and each tab's clip, so the highlight's corners match the
    // container's.
    val forma = RoundedCornerShape(Medidas.radioBase)
    Row(
        modifier = modifier
            .fillMaxWidth()
            .vidrio(Elevacion.APOYADA, forma, Medidas.radioBase)
            .padding(Medidas.aireMini),
        verticalAlignment = Alignment.Top,
        horizontalArrangement = Arrangement.spacedBy(Medidas.aireMini),
    ) {
        // An empty list draws an empty row. A seleccionada outside 0 until opciones.size
        // highlights no tab and throws nothing.
        opciones.forEachIndexed { i, etiqueta ->
            val activa = i == seleccionada
            // weight(1f) gives every tab an equal share of the width, so a long label is cut to
            // one line with an ellipsis rather than widening its tab. Tapping the already active
            // tab still calls onElegir.
            Box(
                modifier = Modifier
                    .weight(1f)
                    .heightIn(min = Medidas.objetivo)
                    .clip(forma)
                    .then(
                        if (activa) Modifier
                            .background(tinta.superficieAlta)
                            .filoDeLuz(tinta.luz, Medidas.radioBase)
                            .bordeDeAcento(forma, Medidas.radioBase)
                        else Modifier,
                    )
                    .clickable { onElegir(i) }
                    .semantics(mergeDescendants = false) {
                        selected = activa
                        role = Role.Tab
                        // Falls back to the visible label when descripcionDe is absent or returns
                        // null for this index.
                        contentDescription = descripcionDe?.invoke(i) ?: etiqueta
                    },
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    etiqueta,
                    style = Tipografia.etiqueta,
                    color = if (activa) tinta.textoPrincipal else tinta.textoSecundario,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
    }
}
