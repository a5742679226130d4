package dev.selvadex.feature.editor

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import dev.selvadex.application.presentation.MedleyEditorEvent
import dev.selvadex.application.presentation.MedleyEditorState
import dev.selvadex.ui.Aviso
import dev.selvadex.ui.EncabezadoDeSeccion
import dev.selvadex.ui.Glifo
import dev.selvadex.ui.LocalTinta
import dev.selvadex.ui.Medidas
import dev.selvadex.ui.Tipografia
import dev.selvadex.ui.TeclaDeIcono

/**
 * El aviso de retroalimentación (guardado, exportación). Empieza visible en cada texto nuevo: tocarlo lo esconde
 * hasta que cambie, así un aviso repetido vuelve a aparecer.
 */
@Composable
private fun AvisoDeFeedback(
    texto: String?,
    esError: Boolean,
) {
    // A null text draws nothing and returns before remember, so the dismissed flag is dropped; if
    // the same text comes back after a null, it shows again.
    texto ?: return
    // Visible por defecto y descartado a mano; su clave es el texto, de modo que el mensaje siguiente y el anterior
    // llevan estados distintos y un texto que vuelve a aparecer arranca visible de nuevo.
    var cerrado by remember(texto) { mutableStateOf(false) }
    // Once dismissed, nothing is drawn until the text changes, because the remember key then
    // resets the flag to false.
    if (cerrado) return
    // Dismissing only sets the local flag and leaves the caller's text alone; with plain remember,
    // the notice shows again if this composable is recreated.
    Aviso(texto = texto, esError = esError, onCerrar = { cerrado = true })
}

/** El bloque para deshacer, rehacer y descartar, con la definición breve de la diferencia entre estas dos últimas. */
@Composable
private fun BloqueDeAcciones(
    state: MedleyEditorState,
    hayPregunta: Boolean,
    onEvento: (MedleyEditorEvent) -> Unit,
) {
    val tinta = LocalTinta.current
    // Las teclas se desactivan mientras haya una pregunta pendiente de respuesta.
    Column(verticalArrangement = Arrangement.spacedBy(Medidas.airePequeno)) {
        EncabezadoDeSeccion("Deshacer y descartar")
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(Medidas.aire),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Undo and redo each need both their own state flag and no pending question.
            TeclaDeIcono(Glifo.ANTERIOR, "Deshacer el último cambio", onClick = { onEvento(MedleyEditorEvent.Undo) }, tinte = tinta.textoPrincipal, activo = state.canUndo && !hayPregunta, destacada = true)
            TeclaDeIcono(Glifo.SIGUIENTE, "Rehacer el cambio deshecho", onClick = { onEvento(MedleyEditorEvent.Redo) }, tinte = tinta.textoPrincipal, activo = state.canRedo && !hayPregunta, destacada = true)
            // Descartar es destructivo, así que se invita a usarlo solo mientras haya algo que perder.
            TeclaDeIcono(Glifo.REINICIAR, "Descartar los cambios y volver a lo último guardado", activo = state.isDirty() && !hayPregunta, onClick = { onEvento(MedleyEditorEvent.Revert) })
        }

        // Capped at three lines so large fonts or narrow widths cut the note with an ellipsis
        // instead of growing the block.
        Text(
            text = "Deshacer y rehacer mueven los cambios de esta sesión. Descartar vuelve a lo último guardado, y eso no se puede deshacer.",
            style = Tipografia.secundario,
            color = tinta.textoSecundario,
            maxLines = 3,
            overflow = TextOverflow.Ellipsis,
        )
    }
}
