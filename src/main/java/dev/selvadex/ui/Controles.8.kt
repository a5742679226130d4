package dev.selvadex.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

// Clickable shortcut tile showing an icon, a label and an optional counter.
@Composable
fun AccesoRapido(
    glifo: Glifo,
    etiqueta: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    contador: String? = null,
    descripcion: String? = null,
) {
    val tinta = LocalTinta.current
    // One shape serves both the clip and the border so their corners line up.
    val forma = RoundedCornerShape(Medidas.radioTarjeta)
    // Order matters: clip comes before background and clickable so the fill and the press ripple
    // follow the rounded shape, and padding comes last so the whole tile, margin included,
    // responds to taps.
    Column(
        modifier = modifier
            .heightIn(min = 108.dp)
            .clip(forma)
            .background(tinta.superficie)
            .border(Medidas.hairline, tinta.borde, forma)
            .clickable(onClick = onClick)
            .semantics {
                role = Role.Button
                // Without a description, screen readers announce the visible label instead.
                contentDescription = descripcion ?: etiqueta
            }
            .padding(horizontal = Medidas.airePequeno, vertical = Medidas.aire),
        verticalArrangement = Arrangement.spacedBy(Medidas.airePequeno, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Box(
            modifier = Modifier
                .size(40.dp)
                .clip(RoundedCornerShape(Medidas.radioCampo))
                .background(tinta.acentoSuave),
            contentAlignment = Alignment.Center,
        ) {
            Icono(glifo, tinta.acento, Medidas.icono)
        }
        // Long labels are cut to one line with an ellipsis rather than wrapping.
        Text(
            text = etiqueta,
            style = Tipografia.secundario,
            color = tinta.textoPrincipal,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            textAlign = TextAlign.Center,
        )
        // An empty string still adds a row and its spacing; only null hides the counter.
        if (contador != null) {
            Text(
                text = contador,
                style = Tipografia.cifra,
                color = tinta.textoSecundario,
                maxLines = 1,
            )
        }
    }
}
