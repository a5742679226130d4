package dev.selvadex.ui

import androidx.compose.foundation.LocalIndication
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.disabled
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription

@Composable
fun Chip(
    texto: String,
    seleccionado: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    habilitado: Boolean = true,
    descripcion: String? = null,
) {
    val tinta = LocalTinta.current
    val shape = RoundedCornerShape(Medidas.radioPildora)
    val interaction = remember { MutableInteractionSource() }
    // Keyed on all three inputs, so the semantics lambda is rebuilt whenever any of them changes.
    // Otherwise accessibility would keep reporting the old enabled or selected state.
    val semantics: SemanticsPropertyReceiver.() -> Unit = remember(habilitado, descripcion, seleccionado) {
        {
            if (!habilitado) disabled()
            if (descripcion != null) contentDescription = descripcion
            stateDescription = if (seleccionado) "Seleccionado" else "Sin seleccionar"
        }
    }
    // Disabled takes precedence, so a chip that is both selected and disabled still shows the
    // muted colour.
    val colorTexto =
        if (!habilitado) tinta.apagado
        else if (seleccionado) tinta.sobreAcento
        else tinta.textoPrincipal

    Row(
        modifier = modifier
            .heightIn(min = Medidas.objetivo)
            .clip(shape)
            .then(if (seleccionado) Modifier.background(tinta.acento) else Modifier.background(tinta.superficieAlta))
            .then(if (!seleccionado) Modifier.border(Medidas.hairline, tinta.bordeFuerte, shape) else Modifier)
            .selectable(
                selected = seleccionado,
                interactionSource = interaction,
                indication = LocalIndication.current,
                enabled = habilitado,
                role = Role.Button,
                onClick = onClick,
            )
            .semantics(mergeDescendants = false, properties = semantics)
            .padding(horizontal = Medidas.aireMedio, vertical = Medidas.airePequeno),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = texto,
            color = colorTexto,
            maxLines = 1,
            style = Tipografia.etiqueta,
        )
    }
}

@Composable
fun GrupoDeChips(
    etiqueta: String?,
    modifier: Modifier = Modifier,
    contenido: @Composable RowScope.() -> Unit,
) {
    val tinta = LocalTinta.current
    Row(
        modifier = modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(Medidas.airePequeno),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A null label adds no text, so no extra spacing appears before the chips.
        if (etiqueta != null) {
            Text(
                text = etiqueta,
                color = tinta.textoSecundario,
                maxLines = 1,
                style = Tipografia.mini,
            )
        }
        // A nested Row lets contenido run in its own RowScope, separate from the label.
        Row(
            horizontalArrangement = Arrangement.spacedBy(Medidas.airePequeno),
            verticalAlignment = Alignment.CenterVertically,
            content = contenido,
        )
    }
}
