package dev.selvadex.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

// ─────────────────────────────────────────────────────────────
//  Interruptor — solo el control, sin tarjeta
// ─────────────────────────────────────────────────────────────

/**
 * Una FILA interruptor, no una tarjeta: texto a la izquierda y, a la derecha,
 * el interruptor. Si no se da [descripcion], el interruptor se anuncia con el [titulo].
 */
@Composable
fun Interruptor(
    titulo: String,
    detalle: String?,
    encendido: Boolean,
    onCambio: (Boolean) -> Unit,
    modifier: Modifier = Modifier,
    descripcion: String = titulo,
) {
    val t = LocalTinta.current
    // The minimum height keeps the row a usable touch target even when only one line of title
    // shows.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .heightIn(min = Medidas.objetivoEscenario)
            .padding(vertical = Medidas.airePequeno),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(Medidas.aire),
    ) {
        // The weight lets the text take whatever width remains, so long titles wrap instead of
        // pushing the switch off the right edge.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(2.dp),
        ) {
            Text(text = titulo, style = Tipografia.cuerpoMedio, color = t.textoPrincipal, maxLines = 2)
            // With a null detail no second Text is added, so spacedBy leaves no empty gap.
            if (detalle != null)
                Text(text = detalle, style = Tipografia.secundario, color = t.textoSecundario, maxLines = 3)
        }
        // The description is set on the switch itself, so accessibility services announce it
        // there; by default it repeats the title.
        Switch(
            checked = encendido,
            onCheckedChange = onCambio,
            colors = SwitchDefaults.colors(
                checkedThumbColor = t.sobreAcento,
                checkedTrackColor = t.acento,
                checkedBorderColor = t.acento,
                uncheckedThumbColor = t.textoSecundario,
                uncheckedTrackColor = t.superficieAlta,
                uncheckedBorderColor = t.bordeFuerte,
            ),
            modifier = Modifier.semantics { contentDescription = descripcion },
        )
    }
}

// ─────────────────────────────────────────────────────────────
//  Barra de cantidad
// ─────────────────────────────────────────────────────────────

/** Barra horizontal redondeada; [fraccion] se limita a 0..1. */
@Composable
fun BarraDeCantidad(
    fraccion: Float,
    modifier: Modifier = Modifier,
    color: Color = LocalTinta.current.progreso,
    alto: Dp = 6.dp,
) {
    val forma = RoundedCornerShape(Medidas.radioPildora)
    Box(
        modifier = modifier
            .fillMaxWidth()
            .height(alto)
            .clip(forma)
            .background(LocalTinta.current.superficieAlta),
    ) {
        // Coercing keeps the fill inside the track: 1.4 draws a full bar, -0.2 an empty one, 0.35
        // fills 35% of the width. The fill is clipped with the same pill shape so its ends round
        // like the track's.
        Box(
            modifier = Modifier
                .fillMaxWidth(fraccion.coerceIn(0f, 1f))
                .height(alto)
                .clip(forma)
                .background(color),
        )
    }
}
