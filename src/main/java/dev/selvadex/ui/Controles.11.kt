package dev.selvadex.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

/** Etiqueta compacta (estado, un dato). Si [conPunto], añade un punto de tinte. */
@Composable
fun Pastilla(
    texto: String,
    modifier: Modifier = Modifier,
    color: Color = LocalTinta.current.textoSecundario,
    conPunto: Boolean = false,
) {
    // Order matters: clip comes before background so the fill follows the rounded shape, and
    // padding comes after so the padded area is filled too.
    Row(
        modifier = modifier
            .clip(RoundedCornerShape(Medidas.radioPildora))
            .background(LocalTinta.current.superficieAlta)
            .padding(horizontal = Medidas.aire, vertical = 5.dp)
            // Un único nodo con su texto para el lector de pantalla, no el punto y el texto
            // por separado.
            .clearAndSetSemantics { contentDescription = texto },
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        // The dot only shows the tint; the semantics above already replace it and the text with
        // one description.
        if (conPunto) {
            Box(
                Modifier
                    .size(7.dp)
                    .clip(RoundedCornerShape(Medidas.radioPildora))
                    .background(color),
            )
        }
        // With maxLines = 1 and the default overflow, long text is cut at the edge with no
        // ellipsis.
        Text(
            texto,
            style = Tipografia.mini,
            color = color,
            maxLines = 1,
        )
    }
}

/** Etiqueta del tono musical, sobre la superficie alta y en una sola línea. */
@Composable
fun PastillaDeTono(tono: String, modifier: Modifier = Modifier) {
    // Clip, background, then padding, as in Pastilla, so the fill covers the padded area inside
    // the rounded corners.
    Text(
        tono,
        modifier = modifier
            .clip(RoundedCornerShape(Medidas.radioPequeno))
            .background(LocalTinta.current.superficieAlta)
            .padding(horizontal = Medidas.airePequeno, vertical = 3.dp),
        style = Tipografia.cifra,
        color = LocalTinta.current.textoPrincipal,
        maxLines = 1,
    )
}

/** Color con el que teñir el punto de una pastilla de estado, según su [TonoDeEstado]. */
@Composable
fun colorDeEstado(tono: TonoDeEstado): Color {
    val tinta = LocalTinta.current
    // The when covers every TonoDeEstado value, so a new value will not compile until it gets a
    // color here.
    return when (tono) {
        TonoDeEstado.NEUTRO -> tinta.textoSecundario
        TonoDeEstado.BIEN -> tinta.progreso
        TonoDeEstado.BORRADOR -> tinta.aviso
        TonoDeEstado.PROBLEMA -> tinta.peligroTexto
    }
}

/** Variante de [Pastilla] con punto de color: la etiqueta reutilizable de "este es el estado". */
@Composable
fun PastillaDeEstado(
    texto: String,
    estado: TonoDeEstado = TonoDeEstado.NEUTRO,
    modifier: Modifier = Modifier,
) {
    // The state is only shown by color; a screen reader hears just texto.
    Pastilla(texto, modifier, color = colorDeEstado(estado), conPunto = true)
}

/** Estilo del valor de un campo según su protagonismo. */
@Composable
private fun estiloDeValor(campo: ValorDeCampo): TextStyle = when (campo) {
    ValorDeCampo.CORRIENTE -> Tipografia.cuerpo
    ValorDeCampo.CIFRA -> Tipografia.cifraMedia
    ValorDeCampo.PROTAGONISTA -> Tipografia.titulo
}

/** Rótulo pequeño sobre un campo, en una línea y recortado con puntos suspensivos. */
@Composable
private fun RotuloDeCampo(texto: String, esError: Boolean, modifier: Modifier = Modifier) {
    Text(
        texto,
        modifier = modifier,
        style = Tipografia.mini,
        color = if (esError) LocalTinta.current.peligroTexto else LocalTinta.current.textoSecundario,
        maxLines = 1,
        overflow = TextOverflow.Ellipsis,
    )
}
