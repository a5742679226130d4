package dev.selvadex.app.session

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.text.style.TextOverflow
import dev.selvadex.ui.LocalTinta
import dev.selvadex.ui.Medidas
import dev.selvadex.ui.Tipografia

// Draws a single entry step as a row: a numbered badge followed by the step's
// text, with the colors set by whether the step is done.
@Composable
private fun PasoDeEntrada(n: Int, texto: String, hecho: Boolean) {
    val tinta = LocalTinta.current
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(Medidas.airePequeno),
        modifier = Modifier.clearAndSetSemantics {
            // Replaces the semantics of both children, so a screen reader announces one phrase
            // with the step text and its state, never the badge number. For example, texto "Firma"
            // with hecho false is read as "Firma: pendiente".
            contentDescription = "$texto: ${if (hecho) "hecho" else "pendiente"}"
        },
    ) {
        Box(
            modifier = Modifier
                .clip(RoundedCornerShape(Medidas.radioPildora))
                .background(if (hecho) tinta.acentoSuave else tinta.superficieAlta)
                .padding(horizontal = Medidas.airePequeno, vertical = Medidas.aireMini),
        ) {
            // The pill sizes to its content, so a multi-digit n widens it.
            Text(
                text = n.toString(),
                style = Tipografia.cifra,
                color = if (hecho) tinta.acento else tinta.textoSecundario,
                maxLines = 1,
            )
        }
        // Long step text is cut to one line with an ellipsis, but the full text still reaches
        // accessibility through the row's description.
        Text(
            text = texto,
            style = Tipografia.cuerpo,
            color = if (hecho) tinta.textoPrincipal else tinta.textoSecundario,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}
