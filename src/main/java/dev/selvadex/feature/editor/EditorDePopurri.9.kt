package dev.selvadex.feature.editor

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.style.TextOverflow
import dev.selvadex.application.presentation.MedleyEditorState
import dev.selvadex.application.presentation.SongOption
import dev.selvadex.domain.identity.SectionId
import dev.selvadex.domain.music.SourceRef
import dev.selvadex.ui.AvisoEnLinea
import dev.selvadex.ui.Buscador
import dev.selvadex.ui.Estado
import dev.selvadex.ui.Glifo
import dev.selvadex.ui.Medidas
import dev.selvadex.ui.Tinta
import dev.selvadex.ui.Tipografia
import dev.selvadex.ui.TonoDeEstado

/**
 * El contenido de la hoja de «Añadir pieza»: el aviso de pieza final abierta,
 * el buscador de canciones, la lista de resultados y el elegidor de tramo.
 */
@Composable
private fun HojaAnadirPiezaContenido(
    ui: MedleyEditorState,
    resultados: List<SongOption>,
    cancionElegida: SongOption?,
    iniciosValidos: List<Int>,
    finesValidos: List<Int>,
    tramoElegido: Pair<SectionId, SectionId>?,
    tinta: Tinta,
    bUsqueda: MutableState<String>,
    idElegido: MutableState<String>,
    secInicio: MutableState<Int>,
    secFin: MutableState<Int>,
) {
    val ultimaPieza = ui.medley.segments.lastOrNull()
    // With no pieces yet, lastOrNull is null and no warning is shown.
    if (ultimaPieza != null && terminaEnAbierta(ui, ultimaPieza)) {
        AvisoEnLinea(
            texto = "La última pieza termina en una sección abierta. Si añades algo " +
                "detrás, el popurrí quedará marcado: una sección abierta no se sabe " +
                "cuándo termina.",
            tono = TonoDeEstado.BORRADOR,
        )
    }

    Buscador(
        valor = bUsqueda.value,
        onValorChange = { bUsqueda.value = it },
        descripcion = "Buscar una canción por su título",
    )

    // Order matters here. An empty catalogue is checked first, so it shows "no songs yet" instead
    // of "no match".
    when {
        ui.availableSongs.isEmpty() -> Estado(
            titulo = "Todavía no hay canciones",
            cuerpo = "Un popurrí se construye con trozos de canciones que ya existen. " +
                "Crea una canción con sus secciones y aparecerá aquí.",
            glifo = Glifo.CANCION,
        )

        // The message shows the trimmed query, and the action empties it.
        resultados.isEmpty() -> Estado(
            titulo = "Ninguna canción coincide",
            cuerpo = "No hay ninguna canción cuyo título contenga «${bUsqueda.value.trim()}».",
            glifo = Glifo.BUSCAR,
            accionLabel = "Quitar la búsqueda",
            onAccion = { bUsqueda.value = "" },
        )

        else -> Apartado("De qué canción sale la pieza") {
            Column(verticalArrangement = Arrangement.spacedBy(Medidas.airePequeno)) {
                resultados.forEach { cancion ->
                    FilaDeCancionElegible(
                        cancion,
                        cancion.id == idElegido.value,
                        if (cancion.hasSections) null
                        else "Todavía no tiene secciones: un popurrí se arma con " +
                            "trozos de canciones que ya las tienen.",
                        {
                            idElegido.value = cancion.id
                            // Por defecto se engancha la canción entera.
                            secInicio.value = iniciosValidos(cancion).firstOrNull() ?: 0
                            // The end is the last valid end from that start, or the start itself
                            // when there is none. For example, valid ends [1, 3] from start 0 give
                            // the span 0 to 3.
                            secFin.value = indicesDeFinValidos(cancion, secInicio.value).lastOrNull()
                                ?: secInicio.value
                        },
                    )
                }
            }
        }
    }

    // El elegidor de tramo solo aparece con una canción elegida.
    if (cancionElegida != null) {
        // Se avisa de las secciones abiertas, que no aparecen como final de un tramo.
        val abiertas = cancionElegida.sectionNames
            .filterIndexed { i, _ -> cancionElegida.sectionIsOpen[i] }
        // Filtering by index requires sectionIsOpen to have at least as many entries as
        // sectionNames.
        if (abiertas.isNotEmpty()) {
            AvisoEnLinea(
                texto = "Esta canción tiene una sección abierta " +
                    "(${abiertas.joinToString(", ")}). Una sección abierta no tiene " +
                    "final conocido: solo se admite entera y como última pieza, de " +
                    "modo que aquí no aparece como final de un tramo.",
                tono = TonoDeEstado.BORRADOR,
            )
        }
        // With no valid start, the start picker is left out entirely.
        if (iniciosValidos.isNotEmpty()) {
            Apartado("Desde qué sección") {
                // La posición del chip no es el índice de la sección: se traduce
                // con la lista de inicios válidos.
                val nombres = iniciosValidos.map { cancionElegida.sectionNames[it] }
                // indexOf returns -1 when the stored start is not among the valid starts, and that
                // -1 goes to the selector unchanged.
                val posInicio = iniciosValidos.indexOf(secInicio.value)
                SelectorDeChips(
                    valores = nombres,
                    seleccionado = posInicio,
                    onSeleccionar = { elegirInicio(iniciosValidos, cancionElegida, secInicio, secFin, it) },
                    descripcionDe = { "Desde ${cancionElegida.sectionNames[iniciosValidos[it]]}" },
                )
            }
        }
        if (finesValidos.isNotEmpty()) {
            Apartado("Hasta qué sección") {
                // Igual que con el inicio: la posición visible no es el índice.
                val nombres = finesValidos.map { cancionElegida.sectionNames[it] }
                // As with the start, this is -1 when secFin.value is not a valid end.
                val posFin = finesValidos.indexOf(secFin.value)
                // The chip position is mapped back to a section index through finesValidos before
                // it is stored.
                SelectorDeChips(
                    valores = nombres,
                    seleccionado = posFin,
                    onSeleccionar = { secFin.value = finesValidos[it] },
                    descripcionDe = { "Hasta ${cancionElegida.sectionNames[finesValidos[it]]}" },
                )
            }
        }
        // Dice qué tramo de la canción entra en el popurrí.
        tramoElegido?.let { (desde, hasta) ->
            Text(
                text = "Entra: ${tramoEnPalabras(cancionElegida, SourceRef(cancionElegida.id, desde, hasta))}",
                style = Tipografia.cuerpo,
                color = tinta.textoPrincipal,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }

}
