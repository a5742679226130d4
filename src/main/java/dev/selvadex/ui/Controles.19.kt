package dev.selvadex.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp

/** Un número grande con su etiqueta debajo: la cifra que se mira, y la palabra que la explica. */
@Composable
fun CifraConEtiqueta(
    numero: String,
    etiqueta: String,
    modifier: Modifier = Modifier,
    color: Color = LocalTinta.current.textoPrincipal,
) {
    val tinta = LocalTinta.current
    Column(modifier, verticalArrangement = Arrangement.spacedBy(2.dp)) {
        // The number has no overflow setting, so with one line a value too wide is cut off without
        // an ellipsis.
        Text(
            numero,
            style = Tipografia.cifraGrande,
            color = color,
            maxLines = 1,
        )
        // The label always uses the secondary colour, whatever [color] is, and ends in an ellipsis
        // when too long.
        Text(
            etiqueta,
            style = Tipografia.mini,
            color = tinta.textoSecundario,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

/**
 * Un dato de contexto: etiqueta mini arriba, valor abajo. Por defecto el valor va en el color
 * principal; [color] lo cambia.
 */
@Composable
fun DatoDeContexto(
    etiqueta: String,
    valor: String,
    modifier: Modifier = Modifier,
    color: Color = LocalTinta.current.textoPrincipal,
) {
    val tinta = LocalTinta.current
    Column(modifier, verticalArrangement = Arrangement.spacedBy(1.dp)) {
        Text(etiqueta, style = Tipografia.mini, color = tinta.textoSecundario, maxLines = 1)
        // The label and the value are each held to one line and clipped, not wrapped.
        Text(valor, style = Tipografia.cifra, color = color, maxLines = 1)
    }
}

/** Una línea de texto con la parte central resaltada en el color de acento. */
@Composable
fun TextoConAcento(antes: String, acento: String, despues: String, estilo: TextStyle, modifier: Modifier = Modifier) {
    val tinta = LocalTinta.current
    Text(
        buildAnnotatedString {
            // Every segment sets its own colour, so any colour in [estilo] never shows.
            withStyle(SpanStyle(color = tinta.textoPrincipal)) { append(antes) }
            withStyle(SpanStyle(color = tinta.acento)) { append(acento) }
            withStyle(SpanStyle(color = tinta.textoPrincipal)) { append(despues) }
        },
        modifier = modifier,
        maxLines = 1,
        style = estilo,
    )
}
