package dev.selvadex.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/** Muestra de color con su leyenda en una sola línea. */
@Composable
fun LeyendaDeBarra(texto: String, color: Color, modifier: Modifier = Modifier) {
    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Box(
            Modifier.size(10.dp).clip(RoundedCornerShape(Medidas.radioPequeno)).background(color)
        )
        val tinta = LocalTinta.current
        // maxLines = 1 keeps the legend on a single line beside its swatch.
        Text(texto, color = tinta.textoSecundario, maxLines = 1, style = Tipografia.mini)
    }
}

/** Línea fina de división. */
@Composable
fun Filo(modifier: Modifier = Modifier) {
    val tinta = LocalTinta.current
    Box(modifier.fillMaxWidth().height(Medidas.hairline).background(tinta.borde))
}

/**
 * This is a vertical gap of the given height, and Hueco is its horizontal counterpart.
 */
@Composable
fun Aire(alto: Dp) = Spacer(Modifier.height(alto))

@Composable
fun Hueco(ancho: Dp) = Spacer(Modifier.width(ancho))

/** Fila de lista a ancho completo; clicable opcionalmente. */
@Composable
fun FilaDeLista(
    modifier: Modifier = Modifier,
    onClick: (() -> Unit)? = null,
    descripcion: String? = null,
    acciones: @Composable RowScope.() -> Unit = {},
    contenido: @Composable RowScope.() -> Unit
) {
    // The row is at least 56dp tall and can grow taller with its content.
    val base = modifier
        .fillMaxWidth()
        .heightIn(min = 56.dp)
        .clip(RoundedCornerShape(Medidas.radioCampo))
    // The role and description are added only when onClick is set, so a row without onClick
    // ignores descripcion and is not announced as a button.
    val clicable = if (onClick != null) {
        Modifier.clickable(onClick = onClick).semantics {
            role = Role.Button
            if (descripcion != null) contentDescription = descripcion
        }
    } else Modifier
    // The clip comes before the click, so the touch ripple keeps the rounded corners. Padding
    // comes after it, so the padded edge still responds to taps.
    Row(
        base
            .then(clicable)
            .padding(horizontal = Medidas.airePequeno, vertical = Medidas.airePequeno),
        horizontalArrangement = Arrangement.spacedBy(Medidas.airePequeno),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Content is placed before the actions, so the actions sit at the trailing end. Every
        // child is separated by airePequeno.
        contenido()
        acciones()
    }
}
