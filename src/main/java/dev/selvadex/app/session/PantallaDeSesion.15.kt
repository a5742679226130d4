package dev.selvadex.app.session

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import dev.selvadex.ui.Boton
import dev.selvadex.ui.Campo
import dev.selvadex.ui.JerarquiaDeBoton
import dev.selvadex.ui.LocalTinta
import dev.selvadex.ui.Medidas
import dev.selvadex.ui.Tipografia

// Asks for the session password inside a dialog, with its field and its two buttons.
@Composable
private fun PedirContrasena(
    state: SessionUiState,
    nombreDeLaSesion: String,
    onCambiar: (String) -> Unit,
    onEntrar: () -> Unit,
    onCancelar: () -> Unit,
) {
    val tinta = LocalTinta.current
    // Default platform width is turned off so the card can span the screen minus the side margin.
    // Tapping outside or pressing back cancels, like the button.
    Dialog(onDismissRequest = onCancelar, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        // Order matters: the outer padding sits outside the background as a margin, imePadding
        // lifts the card above the keyboard, and clip comes before background so the corners are
        // rounded.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = Medidas.margen)
                .imePadding()
                .clip(RoundedCornerShape(Medidas.radioHoja))
                .background(tinta.superficie)
                .padding(Medidas.aireGrande),
            verticalArrangement = Arrangement.spacedBy(Medidas.aire),
        ) {
            Text("Contraseña de la sesión", style = Tipografia.titulo, color = tinta.textoPrincipal, maxLines = 2)
            // A long session name is cut with an ellipsis after two lines.
            Text(
                "«$nombreDeLaSesion»",
                style = Tipografia.secundario,
                color = tinta.textoSecundario,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
            Campo(
                valor = state.sessionPasswordInput,
                alCambiar = onCambiar,
                etiqueta = "Contraseña",
                textoDeApoyo = "Te la da quien dirige. Después tendrá que aceptarte.",
                longitudMaxima = 32,
                placeholder = "La que te haya dicho el director",
            )
            // Both buttons get equal width. Top alignment keeps them level when one label wraps.
            Row(
                horizontalArrangement = Arrangement.spacedBy(Medidas.aire),
                verticalAlignment = Alignment.Top,
            ) {
                Boton("Cancelar", onCancelar, Modifier.weight(1f), JerarquiaDeBoton.SECUNDARIA)
                // A blank or whitespace-only password keeps this button disabled.
                Boton(
                    "Entrar en la sesión",
                    onEntrar,
                    Modifier.weight(1f),
                    enabled = state.sessionPasswordInput.isNotBlank(),
                )
            }
        }
    }
}
