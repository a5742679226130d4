package dev.selvadex.feature.editor

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import dev.selvadex.application.presentation.SongOption
import dev.selvadex.domain.identity.SectionId
import dev.selvadex.domain.music.Segment
import dev.selvadex.ui.AvisoEnLinea
import dev.selvadex.ui.LocalTinta
import dev.selvadex.ui.Medidas
import dev.selvadex.ui.Pastilla
import dev.selvadex.ui.PastillaDeEstado
import dev.selvadex.ui.Tarjeta
import dev.selvadex.ui.Tipografia
import dev.selvadex.ui.TonoDeEstado

/** Tarjeta de una canción que se puede elegir como pieza del popurrí. */
@Composable
private fun FilaDeCancionElegible(
    option: SongOption,
    elegida: Boolean,
    motivo: String?,
    onElegir: () -> Unit
) {
    val tinta = LocalTinta.current
    // Sin motivo la canción se puede elegir; si no, la tarjeta no responde y el motivo
    // se muestra en texto.
    val elegible = motivo == null
    // A null gesture leaves the card with no click action.
    val gesto: (() -> Unit)? = if (elegible) onElegir else null
    // Descripción para TalkBack: si se puede elegir, si está elegida y el motivo.
    val estado = buildString {
        append("Canción ").append(option.title)
        append(if (elegible) ", se puede elegir" else ", no se puede elegir")
        if (elegida) append(", elegida")
        if (motivo != null) append(". ").append(motivo)
    }
    Tarjeta(
        elegida = elegida,
        onClick = gesto,
        descripcionSemantica = estado,
        relleno = PaddingValues(Medidas.aireMedio)
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(Medidas.airePequeno),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                option.title,
                color = if (elegible) tinta.textoPrincipal else tinta.textoSecundario,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                style = Tipografia.titulo,
                modifier = Modifier.weight(1f)
            )
            if (elegida) PastillaDeEstado("Elegida", TonoDeEstado.BIEN)
            if (!elegible) Pastilla("Sin secciones", colorTexto = tinta.textoSecundario)
        }
        Text(
            datosDeLaCancion(option),
            color = tinta.textoSecundario,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            style = Tipografia.secundario
        )
        if (motivo != null) AvisoEnLinea(motivo, tono = TonoDeEstado.BORRADOR)
    }
}

// Fija el inicio elegido y lleva el fin al último válido desde ese inicio.
private fun elegirInicioDePieza(
    inicios: List<Int>,
    opcion: SongOption,
    estadoDesde: MutableState<Int>,
    estadoHasta: MutableState<Int>,
    posicion: Int
) {
    hojaAnadirPiezaFijarDesde(estadoDesde, inicios[posicion])
    // The end is computed from the start just stored; with no valid end it equals the start.
    val hastaPorDefecto = indicesDeFinValidos(opcion, hojaAnadirPiezaDesde(estadoDesde)).lastOrNull()
    hojaAnadirPiezaFijarHasta(estadoHasta, hastaPorDefecto ?: hojaAnadirPiezaDesde(estadoDesde))
}

/** Hoja para elegir de qué sección a qué sección entra la canción de una pieza. */
@Composable
private fun HojaTramoDePieza(
    posicion: Int,
    segmento: Segment,
    opcion: SongOption?,
    onConfirmar: (startSectionId: SectionId, endSectionId: SectionId) -> Unit,
    onCancelar: () -> Unit
) {
    val tinta = LocalTinta.current

    // Without a song or its sections there is nothing to choose: both buttons only close the
    // sheet.
    if (opcion == null || !opcion.hasSections) {
        HojaDelEditor(
            titulo = "Tramo de la pieza $posicion",
            descripcion = "No se pudo leer la canción de esta pieza, así que no hay secciones que " +
                "elegir. Quita la pieza y vuelve a añadirla cuando la canción esté disponible.",
            textoConfirmar = "Entendido",
            onConfirmar = onCancelar,
            onCancelar = onCancelar
        ) { }
        return
    }

    val inicios = iniciosValidos(opcion)
    val desdeDelTramo = opcion.sectionIds.indexOf(segmento.source.startSectionId)
    // indexOf gives -1 when the segment's start section is missing, and -1 is never in inicios, so
    // the sheet falls back to the first valid start, or 0 if there are none.
    val desdeInicial = if (desdeDelTramo in inicios) desdeDelTramo else inicios.firstOrNull() ?: 0
    val finesIniciales = indicesDeFinValidos(opcion, desdeInicial)
    val hastaDelTramo = opcion.sectionIds.indexOf(segmento.source.endSectionId)
    // The same fallback for the end: the segment's own end only if it is valid from desdeInicial,
    // else the last valid end, else the start itself.
    val hastaInicial = if (hastaDelTramo in finesIniciales) hastaDelTramo else finesIniciales.lastOrNull() ?: desdeInicial

    // Keyed on the segment and the computed initial value, so opening the sheet for another
    // segment, or a change in the song's sections, discards the previous choice.
    var desde by remember(segmento.id, desdeInicial) { mutableStateOf(desdeInicial) }
    var hasta by remember(segmento.id, hastaInicial) { mutableStateOf(hastaInicial) }
    // Recomputed on every recomposition from the current start, so the end list follows the start
    // choice.
    val finesValidos = indicesDeFinValidos(opcion, desde)
    // A pair is produced only while both indices are valid together; otherwise the confirm action
    // is disabled through unaAccionValida.
    val tramo = if (desde in inicios && hasta in finesValidos) {
        opcion.sectionIds[desde] to opcion.sectionIds[hasta]
    } else {
        null
    }

    HojaDelEditor(
        titulo = "Tramo de la pieza $posicion",
        descripcion = "De qué sección a qué sección entra «${opcion.title}» en el popurrí. La " +
            "canción no se toca: el popurrí solo la referencia.",
        textoConfirmar = "Aplicar",
        unaAccionValida = tramo != null,
        onConfirmar = {
            if (tramo != null) onConfirmar(tramo.first, tramo.second)
        },
        onCancelar = onCancelar
    ) {
        EtiquetaDeCampo("Empieza en", "piezaTramoDesde-$posicion")
        Column(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(Medidas.airePequeno)
        ) {
            inicios.forEach { indice ->
                FilaDeElegibleDeTramo(opcion, indice, seleccionada = desde == indice, {
                    // desde must be assigned first so the ends are computed from the new start;
                    // hasta then jumps to the last valid end, and an end from the old start never
                    // stays selected.
                    desde = indice
                    hasta = indicesDeFinValidos(opcion, desde).lastOrNull() ?: desde
                })
            }
        }
        EtiquetaDeCampo("Termina en", "piezaTramoHasta-$posicion")
        Column(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(Medidas.airePequeno)
        ) {
            finesValidos.forEach { indice ->
                FilaDeElegibleDeTramo(opcion, indice, seleccionada = hasta == indice, { hasta = indice })
            }
        }
    }
}
