/*
 * Three private composables edit the pieces of a medley: a sheet that adds a piece by picking a
 * song and a range of its sections, a sheet that changes the range of an existing piece, and a
 * card row that shows one piece. Both sheets keep start and end as indices into the song option's
 * sectionIds and sectionNames. They take start candidates from iniciosValidos and end candidates
 * from indicesDeFinValidos for the current start, and pass section ids to their callback only when
 * both indices are in those lists. Selection lives in remembered local state, and results reach
 * the caller through lambdas.
 */
package dev.selvadex.feature.editor

// Outside the build (not listed in the pom's sourceDirs): the other versions of three pieces of
// EditorDePopurri.kt as the first commit had them (the add-piece sheet of EditorDePopurri.8.kt, the
// section-range sheet of EditorDePopurri.10.kt and the piece row of EditorDePopurri.5.kt). They
// call ui pieces and domain members that nobody declares; EditorDePopurri.kt builds the fuller
// versions.

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import dev.selvadex.application.presentation.MedleyEditorState
import dev.selvadex.application.presentation.SongOption
import dev.selvadex.domain.identity.SectionId
import dev.selvadex.domain.identity.SongId
import dev.selvadex.ui.localTinta
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.style.TextOverflow
import dev.selvadex.domain.music.Segment
import dev.selvadex.ui.AvisoEnLinea
import dev.selvadex.ui.LocalTinta
import dev.selvadex.ui.Medidas
import dev.selvadex.ui.Pastilla
import dev.selvadex.ui.PastillaDeEstado
import dev.selvadex.ui.Tarjeta
import dev.selvadex.ui.Tipografia
import dev.selvadex.ui.TonoDeEstado
import androidx.compose.foundation.focusable
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.ui.unit.dp
import dev.selvadex.ui.Boton
import dev.selvadex.ui.EncabezadoDeSeccion
import dev.selvadex.ui.Estado
import dev.selvadex.ui.Etiqueta
import dev.selvadex.ui.Glifo
import dev.selvadex.ui.Icono
import dev.selvadex.ui.JerarquiaDeBoton
import dev.selvadex.ui.TiraDeEslabones

/**
 * Hoja para añadir una pieza: el campo de búsqueda, la lista de canciones y, una vez elegida,
 * el selector del tramo (inicio y fin).
 */
@Composable
private fun HojaAnadirPieza(
    state: MedleyEditorState,
    onAnadir: (SongId, SectionId, SectionId) -> Unit,
    onCancelar: () -> Unit,
) {
    val tinta = localTinta.current
    var query by remember { mutableStateOf("") }
    // Null means no song is chosen yet; every derived value below (inicios, finales, reference)
    // collapses to empty or null in that case.
    var selectedId by remember { mutableStateOf<SongId?>(null) }
    // Both indices point into the chosen song's sectionIds and sectionNames, not at ids, so they
    // are only meaningful together with selectedId.
    var startIndex by remember { mutableStateOf(0) }
    var endIndex by remember { mutableStateOf(0) }

    // Looked up again on each recomposition; if the chosen song leaves availableSongs, this turns
    // null, reference becomes null and confirming is disabled.
    val selectedSong: SongOption? = state.availableSongs.firstOrNull { it.id == selectedId }
    // Keyed on both the list and the query, so filtering reruns only when one of them changes. A
    // query of only spaces trims to empty and shows every song; otherwise the match is a
    // case-insensitive substring of the title, e.g. "sol" matches "Soledad".
    val filtered = remember(state.availableSongs, query) {
        val q = query.trim()
        if (q.isEmpty()) {
            state.availableSongs
        } else {
            state.availableSongs.filter { it.title.contains(q, ignoreCase = true) }
        }
    }

    // finales depends on startIndex, so it is recomputed whenever the start changes and never
    // offers an end that is invalid for the current start.
    val inicios = selectedSong?.let { iniciosValidos(it) } ?: emptyList()
    val finales = selectedSong?.let { indicesDeFinValidos(it, startIndex) } ?: emptyList()

    // La referencia solo se emite si hay canción y un tramo válido.
    val reference = selectedSong?.takeIf { startIndex in inicios && endIndex in finales }
        ?.let { song -> song.sectionIds[startIndex] to song.sectionIds[endIndex] }

    // The confirm action is enabled only when reference is non-null, and onConfirmar checks song
    // and reference again before calling back.
    HojaDelEditor(
        titulo = "Añadir una pieza",
        subtitulo = "Elige la canción y el tramo de secciones que entra en el popurrí. " +
            "Se añade al final: después lo mueves donde quieras.",
        textoConfirmar = "Añadir",
        habilitarConfirmar = reference != null,
        entidad = selectedSong?.let { "Añadir el tramo elegido de «${it.title}» al final" },
        onConfirmar = {
            val song = selectedSong
            val ref = reference
            if (song != null && ref != null) {
                // Order matters: song id, then start section id, then end section id, matching
                // onAnadir's (SongId, SectionId, SectionId).
                onAnadir(song.id, ref.first, ref.second)
            }
        },
        onCancelar = onCancelar,
    ) {
        Text(
            text = "1. Elige la canción",
            style = MaterialTheme.typography.labelMedium,
            color = tinta.tinta,
            modifier = Modifier.padding(bottom = Espacio.s3),
        )
        // Buscar/filtrar la canción por título (filtrado local).
        BuscarCampo(
            valor = query,
            alCambiar = { query = it },
            placeholder = "Buscar por título…",
            textoAccesible = "Buscar canción por título",
        )
        Spacer(Modifier.height(Espacio.s2))
        // Empty either because no title matches the query or because availableSongs itself is
        // empty.
        if (filtered.isEmpty()) {
            Text(
                text = "No hay canciones que coincidan.",
                style = MaterialTheme.typography.labelMedium,
                color = tinta.muted,
                modifier = Modifier.padding(vertical = Espacio.s3),
            )
        } else {
            // Picking a song resets both indices to 0, so they never point past the end of a
            // previously chosen song's shorter section list.
            filtered.forEach { song ->
                Selectable(
                    selected = song.id == selectedId,
                    accentFill = true,
                    onClick = {
                        selectedId = song.id
                        startIndex = 0
                        endIndex = 0
                    },
                ) {
                    // The selected song's title is drawn in tinta.letra and semi-bold so the
                    // current choice stands out.
                    Text(
                        text = song.title,
                        style = MaterialTheme.typography.labelMedium,
                        color = if (song.id == selectedId) tinta.letra else tinta.tinta,
                        fontWeight = if (song.id == selectedId) FontWeight.SemiBold else null,
                    )
                }
            }
        }

        Spacer(Modifier.height(Espacio.s5))
        Text(
            text = "2. Qué trozo: el desplegable no deja elegir un tramo que no existe.",
            style = MaterialTheme.typography.labelMedium,
            color = tinta.tinta,
            modifier = Modifier.padding(bottom = Espacio.s3),
        )
        // Inside the else branch selectedSong is smart-cast to non-null, which lets the selector
        // lambdas index sectionNames directly.
        if (selectedSong == null) {
            Text(
                text = "Elige una canción para ver sus trozos.",
                style = MaterialTheme.typography.labelMedium,
                color = tinta.muted,
            )
        } else {
            // Elegir inicio y fin del tramo.
            Row(
                horizontalArrangement = Arrangement.spacedBy(Espacio.s2),
                verticalAlignment = Alignment.CenterVertically,
                modifier = Modifier.fillMaxWidth(),
            ) {
                // Choosing a new start keeps the current end if it is still valid for that start;
                // otherwise the end snaps to the start index. Example: with start 0 and end 3,
                // choosing start 2 keeps 3 if it is a valid end for 2, else sets the end to 2. If
                // 2 is not itself a valid end, reference stays null and the hint below appears.
                SelectorDeSeccion(
                    etiqueta = "Desde",
                    indiceSeleccionado = startIndex,
                    opciones = inicios,
                    nombrePorIndice = { selectedSong.sectionNames[it] },
                    alSeleccionar = {
                        startIndex = it
                        if (endIndex !in indicesDeFinValidos(selectedSong, it)) endIndex = it
                    },
                    modifier = Modifier.weight(1f),
                )
                Text(
                    text = "→",
                    style = MaterialTheme.typography.headlineSmall,
                    fontFamily = tizaFamily,
                    color = tinta.muted,
                )
                // Its options are finales, so only ends that are valid for the current start can
                // be picked.
                SelectorDeSeccion(
                    etiqueta = "Hasta",
                    indiceSeleccionado = endIndex,
                    opciones = finales,
                    nombrePorIndice = { selectedSong.sectionNames[it] },
                    alSeleccionar = { endIndex = it },
                    modifier = Modifier.weight(1f),
                )
            }
            // Shown whenever a song is chosen but the start and end pair does not form a valid
            // range.
            if (reference == null) {
                Text(
                    text = "Elige un inicio y un final válidos. La orden no puede cerrar " +
                        "un trozo que aún no se ha tocado.",
                    style = MaterialTheme.typography.labelMedium,
                    color = tinta.muted,
                    modifier = Modifier.padding(top = Espacio.s2),
                )
            }
        }
    }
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

    // Without a song option or without sections, only an informational sheet is shown, and both of
    // its buttons call onCancelar. The early return happens before any remember call, so the range
    // state below is never created in this case.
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
    // indexOf returns -1 when the piece's stored start id is no longer among the song's sections;
    // -1 is never in inicios, so the first valid start is used instead, or 0 if there is none.
    val desdeDelTramo = opcion.sectionIds.indexOf(segmento.source.startSectionId)
    val desdeInicial = if (desdeDelTramo in inicios) desdeDelTramo else inicios.firstOrNull() ?: 0
    val finesIniciales = indicesDeFinValidos(opcion, desdeInicial)
    val hastaDelTramo = opcion.sectionIds.indexOf(segmento.source.endSectionId)
    // The stored end is kept only if it is valid for the initial start; otherwise the last valid
    // end (the widest range) is used, falling back to the start itself. Example: with sections
    // [a,b,c,d] and a stored end that is gone, indexOf gives -1 and the last entry of
    // indicesDeFinValidos(opcion, desdeInicial) is used.
    val hastaInicial = if (hastaDelTramo in finesIniciales) hastaDelTramo else finesIniciales.lastOrNull() ?: desdeInicial

    // Keyed on the segment id and the initial value, so switching to another piece or a change in
    // the computed initial index resets the choice; otherwise the user's picks survive
    // recomposition.
    var desde by remember(segmento.id, desdeInicial) { mutableStateOf(desdeInicial) }
    var hasta by remember(segmento.id, hastaInicial) { mutableStateOf(hastaInicial) }
    // Recomputed from the current desde on each composition, so the end list always follows the
    // chosen start.
    val finesValidos = indicesDeFinValidos(opcion, desde)
    // Null when the pair is invalid; this both disables Aplicar and stops onConfirmar from calling
    // back.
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
            // Picking a start always resets the end to the widest valid end for that start,
            // falling back to the start. The add sheet instead keeps the end when it is still
            // valid.
            inicios.forEach { indice ->
                FilaDeElegibleDeTramo(opcion, indice, seleccionada = desde == indice, {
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
            // Only ends that are valid for the current desde are listed, so this column changes
            // whenever the start changes.
            finesValidos.forEach { indice ->
                FilaDeElegibleDeTramo(opcion, indice, seleccionada = hasta == indice, { hasta = indice })
            }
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
    // A null cancion stands for a deleted song; the range text, icon and colours below all branch
    // on that.
    val tramo = tramoEnPalabras(cancion, segmento.source)
    // This text becomes the screen-reader description of the whole card, which is grouped for the
    // reader.
    val descripcion = descripcionDePieza(numero, total, segmento, cancion, tramo, abiertaYNoEsLaUltima)

    // Tapping anywhere on the card calls onOpciones, the same action as the options button at the
    // end of the row.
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
            // The number turns to the danger colour when the piece is open and not the last one.
            Text(
                text = numero.toString(),
                style = Tipografia.marcador,
                color = if (abiertaYNoEsLaUltima) tinta.peligro else tinta.marcaPropia,
                maxLines = 1,
            )

            // With no song, both the glyph and its reader label switch to a warning, e.g. "Pieza
            // 3, canción borrada".
            Icono(
                glifo = if (cancion != null) Glifo.TARJETA else Glifo.ADVERTENCIA,
                descripcionParaLector = if (cancion != null) "Pieza $numero" else "Pieza $numero, canción borrada",
                color = if (cancion != null) tinta.textoSecundario else tinta.advertencia,
                tamano = 16.dp,
            )

            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = cancion?.nombre ?: "Canción borrada",
                    style = Tipografia.etiqueta,
                    color = tinta.tinta,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                // The range line uses the warning colour when the song is missing, matching the
                // icon.
                Text(
                    text = tramo,
                    style = Tipografia.secundario,
                    color = if (cancion == null) tinta.advertencia else tinta.textoSecundario,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }

            // The "Abierta" badge takes priority: the relay label appears only when the piece is
            // not flagged, and the "cuarta" tag appears only alongside a non-empty relevoLabel.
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

            // A separate focusable button gives keyboard and focus users the same options action,
            // with a label that names the piece number.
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
