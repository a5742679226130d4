package dev.selvadex.feature.library

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import dev.selvadex.application.help.ContextualHelp
import dev.selvadex.domain.music.Key
import dev.selvadex.domain.music.SectionKind
import dev.selvadex.domain.music.TimeSignature
import dev.selvadex.ui.Boton
import dev.selvadex.ui.Glifo
import dev.selvadex.ui.Icono
import dev.selvadex.ui.LocalTinta
import dev.selvadex.ui.Medidas
import dev.selvadex.ui.Tipografia

// Lectura y escritura de los estados de la pantalla de biblioteca.
private fun readIndex(state: MutableState<Int>): Int = state.value

private fun writeIndex(state: MutableState<Int>, i: Int) { state.value = i }

private fun readNullableIndex(state: MutableState<Int?>): Int? = state.value

private fun readBorrador(state: MutableState<Borrador?>): Borrador? = state.value

private fun readOpciones(state: MutableState<OpcionesDeFila?>): OpcionesDeFila? = state.value

private fun readFlag(state: MutableState<Boolean>): Boolean = state.value

private fun writeFlag(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun createSongHandler(
    model: LibraryViewModel,
    onAbrir: (String) -> Unit,
    borrador: MutableState<Borrador?>,
    title: String,
    kind: SectionKind,
    tempoBpm: Int,
    signature: TimeSignature,
    numeratorOverride: Int,
    offsetOverride: Int?,
    key: Key,
) {
    // The draft is cleared inside the callback that receives the new id, just before opening that
    // id. This closes the creation form first, and the form stays open until the model calls back.
    model.createSong(
        title,
        kind,
        tempoBpm,
        signature,
        numeratorOverride,
        offsetOverride,
        key,
        { id ->
            borrador.value = null
            onAbrir(id)
        },
    )
}

private fun createMedleyHandler(
    model: LibraryViewModel,
    onAbrir: (String) -> Unit,
    creandoPopurri: MutableState<Boolean>,
    title: String,
) {
    // The medley creation flag is reset only when the model returns an id, right before the new
    // medley is opened.
    model.createMedley(title) { id ->
        creandoPopurri.value = false
        onAbrir(id)
    }
}

private fun createEventHandler(
    model: LibraryViewModel,
    onAbrir: (String) -> Unit,
    creandoConcierto: MutableState<Boolean>,
    name: String,
    date: String?,
) {
    // The event date may be null. The concert creation flag is reset only in the callback, before
    // the new event is opened.
    model.createEvent(name, date) { id ->
        creandoConcierto.value = false
        onAbrir(id)
    }
}

/** La ayuda contextual de cada pestaña: un aviso breve que se va para siempre al pulsar
 *  «Entendido». Los textos vienen de [ContextualHelp]. */
@Composable
private fun AyudaDeLaPestana(
    pestana: Int,
    ayudaHabilitada: Boolean,
    descartados: Set<String>,
    cerrada: Boolean,
    onCerrar: () -> Unit,
    onNoVolver: (pista: String) -> Unit,
) {
    val tinta = LocalTinta.current
    val pista =
        when (pestana) {
            // Tab 0 maps to songs and tab 1 to medleys. Any other index, including negative ones,
            // falls through to the events hint and title.
            0 -> "songs.structure"
            1 -> "medleys.chain"
            else -> "events.play"
        }
    // The hint key is worked out before these early returns, so the remembered lambdas below
    // always capture the key of the current tab.
    if (cerrada) return
    if (!ContextualHelp.isVisible(pista, ayudaHabilitada, descartados)) return
    // If ContextualHelp has no text for the key, nothing is drawn.
    val texto = ContextualHelp.hint(pista)?.text ?: return
    val titulo =
        when (pestana) {
            0 -> "Canciones"
            1 -> "Popurrís"
            else -> "Conciertos"
        }
    // Dismissing the dialog by tapping outside or going back also calls onNoVolver, so any way of
    // closing it hides this hint for good, the same as pressing «Entendido».
    val cerrar = remember(pista, onNoVolver) { { onNoVolver(pista) } }
    Dialog(onDismissRequest = cerrar) {
        Column(
            Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(Medidas.radioCampo))
                .background(tinta.superficie)
                .padding(Medidas.aireMedio),
            verticalArrangement = Arrangement.spacedBy(Medidas.aire),
            horizontalAlignment = Alignment.Start,
        ) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(Medidas.airePequeno),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icono(Glifo.AYUDA, tinta.acento, 20.dp)
                Text(titulo, style = Tipografia.titulo, color = tinta.textoPrincipal)
            }
            Text(texto, style = Tipografia.cuerpo, color = tinta.textoSecundario)
            Boton(
                texto = "Entendido",
                onClick = remember(onNoVolver, pista) { { onNoVolver(pista) } },
                modifier = Modifier.fillMaxWidth(),
                descripcion = "Entendido: cerrar este aviso para siempre",
            )
        }
    }
}
