package dev.selvadex.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics

private const val SELECCIONADO = "Seleccionado"
private const val SIN_SELECCIONAR = "Sin seleccionar"

// Card container: rounded background, optional border with light edge and accent,
// optionally clickable with button semantics, laid out as a spaced column.
@Composable
fun Tarjeta(
    modifier: Modifier = Modifier,
    destacada: Boolean = false,
    onClick: (() -> Unit)? = null,
    descripcion: String? = null,
    relleno: PaddingValues = PaddingValues(Medidas.aireMedio),
    plana: Boolean = false,
    contenido: @Composable ColumnScope.() -> Unit,
) {
    val tinta = LocalTinta.current
    val forma = RoundedCornerShape(Medidas.radioTarjeta)
    val fondo = if (destacada) tinta.superficieDestacada else tinta.superficie
    val borde = if (destacada) tinta.acento.copy(alpha = 0.30f) else tinta.borde
    // Order matters: clip precedes background so the fill follows the rounded corners, and padding
    // comes last so the edges and the click area cover the whole card while only the content is
    // inset.
    val base = modifier
        .fillMaxWidth()
        .clip(forma)
        .background(fondo)
        .then(
            if (plana) {
                // A flat card skips the light edge, the border and the accent border even when
                // destacada is set; only the background still changes.
                Modifier
            } else {
                Modifier
                    .filoDeLuz(tinta.luz, Medidas.radioTarjeta)
                    .border(Medidas.hairline, borde, forma)
                    .then(if (destacada) Modifier.bordeDeAcento(forma, Medidas.radioTarjeta) else Modifier)
            },
        )
        .then(
            if (onClick != null) {
                // descripcion is applied only here, so it has no effect on a card without onClick.
                Modifier
                    .clickable(onClick = onClick)
                    .semantics(mergeDescendants = false) {
                        role = Role.Button
                        // Without descripcion, the button keeps its children's own semantics
                        // because they are not merged.
                        if (descripcion != null) contentDescription = descripcion
                    }
            } else {
                Modifier
            },
        )
        .padding(relleno)
    Column(
        modifier = base,
        verticalArrangement = Arrangement.spacedBy(Medidas.airePequeno),
        horizontalAlignment = Alignment.Start,
    ) { contenido() }
}
