package dev.selvadex.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.disabled
import androidx.compose.ui.semantics.role
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

// Labelled button: draws a glyph above a caption inside a clickable, pressable frame.
@Composable
fun MandoConEtiqueta(
    glifo: Glifo,
    etiqueta: String,
    descripcion: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    activo: Boolean = true,
    destacado: Boolean = false,
    objetivo: Dp = Medidas.objetivoEscenario,
    tamanoIcono: Dp = Medidas.icono,
    padding: Dp = Medidas.aireMini,
) {
    val tinta = LocalTinta.current
    // Inactive wins over destacado, so a highlighted but disabled button is still muted.
    val color = when {
        !activo -> tinta.textoMuted
        destacado -> tinta.acento
        else -> tinta.textoPrincipal
    }
    // Remembered so the same source survives recomposition; pulsable and clickable share it, so
    // both react to the same presses, and indication is null so clickable draws no ripple of its
    // own.
    val interaccion = remember { MutableInteractionSource() }
    Column(
        modifier = modifier
            .pulsable(interaccion, escala = 0.94f)
            .clip(RoundedCornerShape(Medidas.radioCampo))
            .clickable(
                interactionSource = interaccion,
                indication = null,
                enabled = activo,
                onClick = onClick,
            )
            .clearAndSetSemantics {
                // clearAndSetSemantics drops the children's semantics, so the caption is not
                // announced; descripcion is the only spoken text.
                contentDescription = descripcion
                role = Role.Button
                // Marked disabled only when inactive, matching enabled = activo on clickable.
                if (!activo) disabled()
            }
            .padding(horizontal = padding, vertical = Medidas.aireMini),
        verticalArrangement = Arrangement.spacedBy(2.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Fixed at objetivo so the glyph area keeps that size whatever tamanoIcono is.
        Box(
            modifier = Modifier.size(objetivo),
            contentAlignment = Alignment.Center,
        ) {
            Icono(glifo, color = color, tamano = tamanoIcono)
        }

        // Kept to one line with an ellipsis so long labels cannot grow the button's height.
        Text(
            text = etiqueta,
            color = if (activo) tinta.textoSecundario else tinta.textoMuted,
            style = Tipografia.mini,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}
