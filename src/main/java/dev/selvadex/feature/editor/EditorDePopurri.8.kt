package dev.selvadex.feature.editor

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
    var selectedId by remember { mutableStateOf<SongId?>(null) }
    // Both indices point into the selected song's sectionIds and sectionNames.
    var startIndex by remember { mutableStateOf(0) }
    var endIndex by remember { mutableStateOf(0) }

    // This is looked up again on every recomposition. If the chosen song leaves availableSongs,
    // this becomes null and confirming is disabled, even though selectedId keeps its value.
    val selectedSong: SongOption? = state.availableSongs.firstOrNull { it.id == selectedId }
    // Filtering is redone only when the song list or the query changes. A query of only spaces
    // counts as empty and shows every song. Matching ignores case.
    val filtered = remember(state.availableSongs, query) {
        val q = query.trim()
        if (q.isEmpty()) {
            state.availableSongs
        } else {
            state.availableSongs.filter { it.title.contains(q, ignoreCase = true) }
        }
    }

    val inicios = selectedSong?.let { iniciosValidos(it) } ?: emptyList()
    // The valid ends depend on startIndex, so this list changes whenever the start does.
    val finales = selectedSong?.let { indicesDeFinValidos(it, startIndex) } ?: emptyList()

    // La referencia solo se emite si hay canción y un tramo válido.
    val reference = selectedSong?.takeIf { startIndex in inicios && endIndex in finales }
        ?.let { song -> song.sectionIds[startIndex] to song.sectionIds[endIndex] }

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
                // The values are read again at click time and checked for null, so a click only
                // goes through with the song and range shown in this composition.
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
        if (filtered.isEmpty()) {
            Text(
                text = "No hay canciones que coincidan.",
                style = MaterialTheme.typography.labelMedium,
                color = tinta.muted,
                modifier = Modifier.padding(vertical = Espacio.s3),
            )
        } else {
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
                SelectorDeSeccion(
                    etiqueta = "Hasta",
                    indiceSeleccionado = endIndex,
                    opciones = finales,
                    nombrePorIndice = { selectedSong.sectionNames[it] },
                    alSeleccionar = { endIndex = it },
                    modifier = Modifier.weight(1f),
                )
            }
            // While a song is selected, this hint shows until both indices form a valid range.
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
