package dev.selvadex.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.disabled
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

// --- Texto, iconos y superficies reutilizables ---

@Composable
fun BotonDeTexto(
    texto: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    color: Color = LocalTinta.current.acento,
    activo: Boolean = true,
    glifo: Glifo? = null,
) {
    val tinta = LocalTinta.current
    // Inactivo, el botón toma el tono apagado de la tinta.
    val acento = if (activo) color else tinta.apagado
    // Order matters: clip comes before clickable so the ripple stays inside the rounded corners,
    // and padding comes after it so the side margins are also tappable. The minimum height keeps
    // the touch target at Medidas.objetivo even for short text.
    Row(
        modifier =
            modifier
                .heightIn(min = Medidas.objetivo)
                .clip(RoundedCornerShape(Medidas.radioCampo))
                .clickable(enabled = activo, onClick = onClick)
                // role Button anuncia "boton" en el gesto del lector de pantalla.
                .semantics {
                    role = Role.Button
                    // Marks the node as disabled so assistive services report it as unavailable
                    // while clicks are off.
                    if (!activo) disabled()
                }.padding(horizontal = Medidas.aire),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (glifo != null) {
            // The icon uses the same acento as the text, so both dim together when inactive.
            Icono(glifo = glifo, color = acento, tamanio = 18.dp)
            Hueco(Medidas.airePequeno)
        }
        Text(
            text = texto,
            style = Tipografia.etiqueta,
            color = acento,
            maxLines = 1, // Una sola línea; lo que no cabe se corta con puntos suspensivos.
            overflow = TextOverflow.Ellipsis,
            softWrap = false,
        )
    }
}
