package dev.selvadex.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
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
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

// Section header: an uppercase single-line title, optionally followed by a
// clickable action pill with its label and an optional glyph.
@Composable
fun EncabezadoDeSeccion(
    texto: String,
    modifier: Modifier = Modifier,
    onAccion: (() -> Unit)? = null,
    accion: String? = null,
    glifoDeAccion: Glifo? = null,
    descripcionDeAccion: String? = null,
    descripcion: String? = null,
) {
    val t = LocalTinta.current
    Row(
        modifier = modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(Medidas.airePequeno),
    ) {
        // Weight 1 gives the title only the width left beside the pill, so a long title is cut
        // with an ellipsis instead of pushing the pill out.
        Text(
            text = texto.uppercase(),
            style = Tipografia.overline,
            color = t.textoSecundario,
            modifier = Modifier
                .weight(1f)
                .then(if (descripcion != null) Modifier.semantics { contentDescription = descripcion } else Modifier),
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        // The pill appears only when both the callback and its label are given; either one alone
        // shows no action.
        if (onAccion != null && accion != null) {
            // Clip comes before clickable so the press ripple stays inside the rounded shape;
            // padding comes after, so the padded area is clickable too.
            Row(
                modifier = Modifier
                    .clip(RoundedCornerShape(Medidas.radioPildora))
                    .clickable(onClick = onAccion)
                    .semantics {
                        role = Role.Button
                        // Without a description, screen readers announce the label text.
                        if (descripcionDeAccion != null) contentDescription = descripcionDeAccion
                    }
                    .padding(horizontal = Medidas.airePequeno, vertical = Medidas.aireMini),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(Medidas.aireMini),
            ) {
                Text(accion, style = Tipografia.secundario, color = t.acento, maxLines = 1)
                if (glifoDeAccion != null) Icono(glifoDeAccion, t.acento, 16.dp)
            }
        }
    }
}
