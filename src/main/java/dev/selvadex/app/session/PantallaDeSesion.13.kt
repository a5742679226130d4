package dev.selvadex.app.session

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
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
import androidx.compose.ui.unit.dp
import dev.selvadex.ui.LocalTinta
import dev.selvadex.ui.Medidas
import dev.selvadex.ui.Pastilla
import dev.selvadex.ui.Tipografia
import dev.selvadex.ui.entradaEnLista

// One row of the concert list: title and detail texts, plus a badge when the row is chosen.
@Composable
private fun FilaDeConcierto(
    titulo: String,
    detalle: String,
    elegido: Boolean,
    onClick: () -> Unit,
    indice: Int,
) {
    val tinta = LocalTinta.current
    val fondo = if (elegido) tinta.superficieDestacada else tinta.superficie
    // Modifier order matters: clip comes before background and clickable, so the fill and the
    // press ripple follow the rounded corners, and padding comes last so the whole padded area is
    // tappable.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .entradaEnLista(indice)
            .heightIn(min = Medidas.objetivo)
            .clip(RoundedCornerShape(Medidas.radioTarjeta))
            .background(fondo)
            .clickable(onClick = onClick)
            // The whole row is announced as a single button.
            .clearAndSetSemantics {
                // This text replaces the children's semantics, so it must carry everything spoken.
                // For example, title "Aurora", detail "Sala 2" and chosen gives "Concierto Aurora,
                // Sala 2, elegido".
                contentDescription = buildString {
                    append("Concierto ")
                    append(titulo).append(", ").append(detalle)
                    if (elegido) {
                        append(", elegido")
                    }
                }
                role = Role.Button
            }
            .padding(Medidas.aireMedio),
        horizontalArrangement = Arrangement.spacedBy(Medidas.aire),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The weight gives the texts only the width left after the badge, so a long title is
        // ellipsized instead of pushing the badge off the row.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(2.dp),
        ) {
            Text(
                text = titulo,
                style = Tipografia.titulo,
                color = tinta.textoPrincipal,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            Text(
                text = detalle,
                style = Tipografia.secundario,
                color = tinta.textoSecundario,
                maxLines = 1,
            )
        }
        // The badge is visual only; its text is cleared from semantics above.
        if (elegido) {
            Pastilla(
                texto = "Elegido",
                colorTexto = tinta.acento,
                destacada = true,
            )
        }
    }
}
