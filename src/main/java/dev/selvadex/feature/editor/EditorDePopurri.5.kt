package dev.selvadex.feature.editor

import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import dev.selvadex.application.presentation.MedleyEditorState
import dev.selvadex.application.presentation.SongOption
import dev.selvadex.domain.music.Segment
import dev.selvadex.ui.AvisoEnLinea
import dev.selvadex.ui.Boton
import dev.selvadex.ui.EncabezadoDeSeccion
import dev.selvadex.ui.Estado
import dev.selvadex.ui.Etiqueta
import dev.selvadex.ui.Glifo
import dev.selvadex.ui.Icono
import dev.selvadex.ui.JerarquiaDeBoton
import dev.selvadex.ui.LocalTinta
import dev.selvadex.ui.Medidas
import dev.selvadex.ui.Tarjeta
import dev.selvadex.ui.TiraDeEslabones
import dev.selvadex.ui.Tipografia
import dev.selvadex.ui.TonoDeEstado

/**
 * Las piezas del popurrí, en orden. La tira y el resumen dicen la forma; una tarjeta por pieza con
 * su descripción, y al final el botón para añadir otra.
 */
@Composable
private fun BloqueDePiezas(state: MedleyEditorState, hayPregunta: Boolean, onHoja: (Hoja) -> Unit) {
    val tinta = LocalTinta.current
    Column(
        verticalArrangement = Arrangement.spacedBy(Medidas.entreTarjetas),
        horizontalAlignment = Alignment.Start,
    ) {
        EncabezadoDeSeccion(nombre = "Piezas, en orden")

        // With no pieces, the strip, summary, banners and list are replaced by a single empty
        // state whose action opens the add sheet.
        if (state.medley.segments.isEmpty()) {
            Estado(
                titulo = "Este popurrí todavía no tiene piezas",
                detalle = "Un popurrí es una cadena de trozos de tus canciones. " +
                    "Elige una canción y el tramo de secciones que entra, y después ordena las piezas como las vas a tocar.",
                glifo = Glifo.POPURRI,
                textoAccion = "Añadir una pieza",
                onAccion = { onHoja(Hoja.AnadirPieza) },
            )
        } else {
            // One entry per piece, in list order. An entry is true while the piece's song still
            // exists and false once cancionDe finds nothing for its songId.
            TiraDeEslabones(
                segmentos = state.medley.segments.map { segmento -> cancionDe(state, segmento.source.songId) != null },
            )

            Text(
                text = resumenDePiezas(state),
                style = Tipografia.secundario,
                color = tinta.textoSecundario,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )

            // manualTransitions holds zero-based indices. They are listed in the order stored,
            // with no sorting.
            if (state.manualTransitions.isNotEmpty()) {
                // Las piezas se nombran por su número en la lista ("las piezas 2, 4, 7 esperan al director").
                val piezas = state.manualTransitions.joinToString(", ") { indice -> (indice + 1).toString() }
                AvisoEnLinea(
                    texto = "Las piezas $piezas esperan al director: la música se detiene ahí hasta que la arranques.",
                    tono = TonoDeEstado.BORRADOR,
                )
            }

            // Si la última pieza termina en una sección abierta, no se sabe cuándo acaba el popurrí.
            val ultimoSegmento = if (state.medley.segments.isNotEmpty()) state.medley.segments.last() else null
            if (ultimoSegmento != null && terminaEnAbierta(state, ultimoSegmento)) {
                AvisoEnLinea(
                    texto = "La última pieza termina en una sección abierta: no se sabe cuándo termina, " +
                        "de modo que no puede haber nada detrás.",
                    tono = TonoDeEstado.BORRADOR,
                )
            }

            // A piece whose song was deleted still gets a card, with a null cancion, so its
            // options stay reachable.
            state.medley.segments.forEachIndexed { indice, segmento ->
                val cancion = cancionDe(state, segmento.source.songId)
                // The open-ending flag is set for every piece except the last. A last piece that
                // ends open is covered by the banner above instead, so it is not flagged twice.
                FilaDePieza(
                    numero = indice + 1,
                    total = state.medley.segments.size,
                    segmento = segmento,
                    cancion = cancion,
                    abiertaYNoEsLaUltima = terminaEnAbierta(state, segmento) &&
                        indice != state.medley.segments.lastIndex,
                    onOpciones = { onHoja(Hoja.OpcionesDePieza(segmento.id, null)) },
                )
            }

            // Fuera de la lista de piezas: no es una de ellas.
            Boton(
                texto = "Añadir pieza",
                onClick = { onHoja(Hoja.AnadirPieza) },
                jerarquia = JerarquiaDeBoton.SECUNDARIA,
                habilitado = !hayPregunta,
                descripcionParaLector = "Añadir una pieza al final del popurrí",
                glifo = Glifo.MAS,
                anchoCompleto = true,
            )

            Text(
                text = "El orden de esta lista es el orden en que suena. Ábrela con los tres puntos " +
                    "para subir, bajar o quitar una pieza.",
                style = Tipografia.secundario,
                color = tinta.textoSecundario,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}

/**
 * Una pieza del popurrí como tarjeta: número, canción y tramo. Tocarla abre sus opciones.
 */
@Composable
private fun FilaDePieza(
    numero: Int,
    total: Int,
    segmento: Segment,
    cancion: SongOption?,
    abiertaYNoEsLaUltima: Boolean,
    onOpciones: () -> Unit,
) {
    val tinta = LocalTinta.current
    val tramo = tramoEnPalabras(cancion, segmento.source)
    // The card groups its children for screen readers, so this description, not the individual
    // texts, is what gets announced for the whole row.
    val descripcion = descripcionDePieza(numero, total, segmento, cancion, tramo, abiertaYNoEsLaUltima)

    Tarjeta(
        onClick = onOpciones,
        descripcionParaLector = descripcion,
        padding = PaddingValues(
            start = Medidas.aireMedio,
            top = Medidas.aire,
            end = Medidas.aireMini,
            bottom = Medidas.aire,
        ),
        agruparParaLector = true,
    ) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(Medidas.aire),
        ) {
            // The number turns to the danger colour under the same condition that shows the
            // "Abierta" label.
            Text(
                text = numero.toString(),
                style = Tipografia.marcador,
                color = if (abiertaYNoEsLaUltima) tinta.peligro else tinta.marcaPropia,
                maxLines = 1,
            )

            // A deleted song is marked here, in the name line and in the range line, all in the
            // warning colour.
            Icono(
                glifo = if (cancion != null) Glifo.TARJETA else Glifo.ADVERTENCIA,
                descripcionParaLector = if (cancion != null) "Pieza $numero" else "Pieza $numero, canción borrada",
                color = if (cancion != null) tinta.textoSecundario else tinta.advertencia,
                tamano = 16.dp,
            )

            // The weight lets this column take only the width left over. Long song names are then
            // cut with an ellipsis instead of pushing the marker and options button out of the
            // row.
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = cancion?.nombre ?: "Canción borrada",
                    style = Tipografia.etiqueta,
                    color = tinta.tinta,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                Text(
                    text = tramo,
                    style = Tipografia.secundario,
                    color = if (cancion == null) tinta.advertencia else tinta.textoSecundario,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }

            // Only one trailing marker is shown. The open warning takes precedence over the entry
            // label, and "cuarta" only appears alongside a non-empty relevoLabel.
            if (abiertaYNoEsLaUltima) {
                Etiqueta(texto = "Abierta", color = tinta.peligro, background = tinta.peligroClaro)
            } else if (segmento.relevoLabel.isNotEmpty()) {
                Text(
                    text = "entrada ·${segmento.relevoLabel}",
                    style = Tipografia.secundario,
                    color = tinta.textoSecundario,
                    maxLines = 1,
                )
                if (segmento.relevoCuatritono != null) {
                    Etiqueta(texto = "cuarta", color = tinta.textoSecundario)
                }
            }

            // This does the same as tapping the card. Both call onOpciones.
            IconButton(
                onClick = onOpciones,
                modifier = Modifier.focusable(),
            ) {
                Icon(
                    imageVector = Glifo.OPCIONES.vector,
                    contentDescription = "Opciones de la pieza $numero",
                    tint = tinta.textoSecundario,
                )
            }
        }
    }
}
