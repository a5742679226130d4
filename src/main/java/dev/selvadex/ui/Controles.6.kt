package dev.selvadex.ui

import androidx.compose.foundation.background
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
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.disabled
import androidx.compose.ui.semantics.role
import androidx.compose.ui.unit.Dp

// ─── Mandos ───────────────────────────────────────────────────────────────

/**
 * Mando redondo. Con [activo] el fondo es el gradiente de acento; con [activo] en false
 * se atenúa a `apagado` y se desactiva. La descripción se expone como botón para TalkBack.
 */
@Composable
fun MandoRedondo(
    glifo: Glifo,
    descripcion: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    tamano: Dp = Medidas.reproduccion,
    activo: Boolean = true,
) {
    val tinta = LocalTinta.current
    // The same remembered source goes to pulsable and to clickable, so presses that clickable
    // records reach pulsable and survive recomposition; indication = null keeps the default ripple
    // from being drawn.
    val interaccion = remember { MutableInteractionSource() }
    // Clipping before the background keeps the gradient inside the pill shape.
    val base = modifier
        .size(tamano)
        .pulsable(interaccion)
        .clip(RoundedCornerShape(Medidas.radioPildora))
        .then(
            if (activo) Modifier.background(Brush.verticalGradient(listOf(tinta.acentoArriba, tinta.acentoAbajo)))
            else Modifier.background(tinta.apagado),
        )
    Box(
        modifier = base
            .clickable(interactionSource = interaccion, indication = null, enabled = activo, onClick = onClick)
            .clearAndSetSemantics {
                // Clearing replaces the child semantics, so the Icono adds nothing and TalkBack
                // reads only descripcion.
                contentDescription = descripcion
                role = Role.Button
                if (!activo) disabled()
            },
        contentAlignment = Alignment.Center,
    ) {
        // The glyph takes 42% of the button, e.g. 48dp gives 20.16dp.
        Icono(
            glifo = glifo,
            tinta = if (activo) tinta.sobreAcento else tinta.textoSecundario,
            tamano = tamano * 0.42f,
            grosor = 2.2f,
        )
    }
}
