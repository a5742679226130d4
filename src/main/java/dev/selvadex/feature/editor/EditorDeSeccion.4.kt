package dev.selvadex.feature.editor

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import dev.selvadex.application.presentation.displayChord
import dev.selvadex.domain.music.ChordEvent
import dev.selvadex.domain.music.TimeSignature
import dev.selvadex.ui.LocalTinta
import dev.selvadex.ui.Medidas
import dev.selvadex.ui.Tipografia
import dev.selvadex.ui.filoDeLuz

// Toque sobre la marca de un compás: avisa qué compás se tocó.
private fun tocarCompas(onTocar: (Int) -> Unit, compas: Int) = onTocar(
    compas
)

// Semántica de la marca de un compás: su fórmula y si tiene un cambio propio.
private fun SemanticsPropertyReceiver.descripcionDeCompas(
    compas: Int,
    formula: TimeSignature,
    propio: Boolean,
) {
    contentDescription = buildString {
        // The measure index is zero-based, so index 3 is announced as "Compás 4".
        append("Compás ${compas + 1}, fórmula $formula")
        if (propio) append(", con cambio propio")
        append(". Tocar para cambiar la fórmula de este compás")
    }
    role = Role.Button
}

private fun tocarPosicion(onTocar: (Int, Int) -> Unit, compas: Int, posicion: Int) =
    onTocar(compas, posicion)

/**
 * Una celda: o muestra el acorde, o es un hueco a llenar. El ancho lo da el compás. Un toque
 * está disponible siempre: llena abre la acción sobre ese acorde, vacía propone poner uno.
 * Si es numerada, muestra además su posición.
 */
@Composable
internal fun CeldaDeAcorde(
    compas: Int,
    posicion: Int,
    event: ChordEvent?,
    ancho: androidx.compose.ui.unit.Dp,
    numerada: Boolean,
    onTocar: () -> Unit,
) {
    val tinta = LocalTinta.current
    // This is null exactly when there is no event, and every empty-versus-filled branch below
    // checks it.
    val texto = event?.let { displayChord(it.symbol, it.bassNote) }
    // Forma del recorte de la celda.
    val forma = RoundedCornerShape(Medidas.radioPequeno)
    // Modifier order matters. Clipping before the background rounds the fill and bounds the click
    // ripple, and the padding comes last so the whole cell, padding included, takes the touch.
    Box(
        modifier = Modifier
            .width(ancho)
            .heightIn(min = Medidas.celdaDeAcorde)
            .clip(forma)
            .background(
                if (event != null) tinta.acentoSuave
                else tinta.superficieAlta,
            )
            // Solo las celdas llenas llevan el filo de luz del acento.
            .then(
                if (event != null) Modifier.filoDeLuz(
                    tinta.acento.copy(alpha = 0.45f),
                    Medidas.radioPequeno,
                )
                else Modifier,
            )
            // La celda entera responde al toque, llena o vacía.
            .clickable(onClick = onTocar)
            .clearAndSetSemantics {
                // This replaces the semantics of the inner texts, so a screen reader announces
                // only this sentence. Measure and position are zero-based and shown one-based, so
                // measure 0, position 2 reads "Compás 1, posición 3".
                contentDescription = if (texto == null) {
                    "Compás ${compas + 1}, posición ${posicion + 1}, vacía. " +
                        "Tocar para poner un acorde"
                } else {
                    "Compás ${compas + 1}, posición ${posicion + 1}: $texto. Tocar para " +
                        "cambiarlo o quitarlo"
                }
                role = Role.Button
            }
            .padding(horizontal = 3.dp, vertical = Medidas.airePequeno),
        contentAlignment = Alignment.Center,
    ) {
        Column(
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // An empty cell shows a dot instead of blank space, so the hole stays visible. The
            // width is set by the measure, so long chord names wrap to two lines and then end in
            // an ellipsis.
            Text(
                text = texto ?: "·",
                style = Tipografia.cifrado,
                color = if (texto != null) tinta.acento else tinta.textoMuted,
                textAlign = TextAlign.Center,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
            // The position number is also shown one-based.
            if (numerada) {
                Text(
                    text = "${posicion + 1}",
                    style = Tipografia.mini,
                    color = tinta.textoSecundario,
                    maxLines = 1,
                )
            }
        }
    }
}
