package dev.selvadex.app.session

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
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
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.text.style.TextOverflow
import dev.selvadex.ui.Glifo
import dev.selvadex.ui.Medidas
import dev.selvadex.ui.Icono
import dev.selvadex.ui.LocalTinta
import dev.selvadex.ui.Tipografia

@Composable
private fun BarraDeSesion(
    state: SessionUiState,
    onVolver: () -> Unit,
) {
    val tinta = LocalTinta.current

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(
                start = Medidas.margen,
                end = Medidas.margen,
                top = Medidas.airePequeno,
                bottom = Medidas.airePequeno,
            ),
        horizontalArrangement = Arrangement.spacedBy(Medidas.airePequeno),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Botón de volver: se anuncia como un único botón "Volver" en lugar del icono que contiene.
        Box(
            modifier = Modifier
                .clip(RoundedCornerShape(Medidas.radioCampo))
                .clickable(onClick = onVolver)
                .clearAndSetSemantics {
                    // The padding comes after clickable and clip, so the whole padded area
                    // responds to taps and the ripple keeps the rounded shape.
                    contentDescription = "Volver"
                    // The role is set explicitly so screen readers announce a button, not just the
                    // label.
                    role = Role.Button
                }
                .padding(Medidas.airePequeno),
        ) {
            Icono(
                Glifo.ATRAS,
                tinta.textoPrincipal,
                Medidas.icono,
            )
        }

        // weight(1f) gives the texts all the width left after the back button, so a long step ends
        // in an ellipsis instead of pushing the row wider.
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = "Sesión en red",
                style = Tipografia.titulo,
                color = tinta.textoPrincipal,
                maxLines = 1,
            )
            Text(
                text = pasoDeLaSesion(state),
                style = Tipografia.mini,
                color = tinta.textoSecundario,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}

/**
 * Branch order matters: NONE is tested first, so any status is ignored until a role is chosen. The
 * null-status checks come before else, which handles every role once a status exists.
 */
private fun pasoDeLaSesion(estado: SessionUiState): String = when {
    estado.role == SessionRoleChoice.NONE -> "Elige qué vas a hacer"

    estado.role == SessionRoleChoice.DIRECTOR && estado.status == null -> "Preparando la sesión"

    estado.role == SessionRoleChoice.PARTICIPANT && estado.status == null -> "Buscar una sesión"

    else -> fraseDeEnlace(estado.connection, director = true)
}
