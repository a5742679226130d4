package dev.selvadex.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.disabled
import androidx.compose.ui.semantics.role
import androidx.compose.ui.unit.Dp

@Composable fun TeclaDeIcono(
    glifo: Glifo, descripcion: String, onClick: () -> Unit,
    modifier: Modifier = Modifier, color: Color = LocalTinta.current.textoSecundario,
    activa: Boolean = true, tamano: Dp = Medidas.icono,
    /** Dibuja el glifo doble ([IconoDoble]) en lugar de [glifo]; con [Glifo.ANTERIOR] apunta hacia atrás. */
    doble: Boolean = false,
    objetivo: Dp = Medidas.objetivo,
) {
    // Zona táctil de tamaño `objetivo`, hundida al pulsar y recortada con el radio de campo.
    val fuente = remember { MutableInteractionSource() }
    // The same `fuente` goes to `pulsable` and `clickable`, so both see the same presses. With
    // `indication = null`, no default press indication is drawn.
    Box(
        modifier.size(objetivo)
            .pulsable(fuente, escala = 0.94f)
            .clip(RoundedCornerShape(Medidas.radioCampo))
            .clickable(interactionSource = fuente, indication = null, enabled = activa, onClick = onClick)
            .clearAndSetSemantics {
                // Clearing the children's semantics leaves one button node with `descripcion` as
                // its label. The icon inside adds nothing of its own.
                contentDescription = descripcion
                role = Role.Button
                // Mirrors `enabled = activa`, so an inactive key is reported as disabled and
                // ignores taps. It is also drawn in `apagado`.
                if (!activa) disabled()
            },
        contentAlignment = Alignment.Center,
    ) { if (doble) IconoDoble(glifo == Glifo.ANTERIOR, if (activa) color else LocalTinta.current.apagado, tamano = tamano) else Icono(glifo, if (activa) color else LocalTinta.current.apagado, tamano = tamano) }
}
