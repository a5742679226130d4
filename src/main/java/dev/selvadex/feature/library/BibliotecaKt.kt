package dev.selvadex.feature.library

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import dev.selvadex.application.port.SongSummary
import dev.selvadex.application.repertoire.SongOrder
import dev.selvadex.ui.Buscador
import dev.selvadex.ui.Chip
import dev.selvadex.ui.Estado
import dev.selvadex.ui.GrupoDeChips
import dev.selvadex.ui.Glifo
import dev.selvadex.ui.LocalTinta
import dev.selvadex.ui.Medidas
import dev.selvadex.ui.Tipografia

@Composable
private fun PestanaDeCanciones(
    state: LibraryUiState,
    buscar: (String) -> Unit,
    ordenar: (SongOrder) -> Unit,
    onAbrir: (String) -> Unit,
    onTocar: (String) -> Unit,
    onOpciones: (SongSummary) -> Unit,
    onCrear: () -> Unit,
) {
    val tinta = LocalTinta.current
    Column(
        verticalArrangement = Arrangement.spacedBy(Medidas.entreTarjetas),
    ) {
        Buscador(
            consulta = state.songsQuery,
            alCambiar = buscar,
            placeholder = "Buscar una canción por su título",
        )

        // Sorting is offered only when the library has songs. It stays visible when the search has
        // no matches.
        if (state.hasSongs) {
            // Un chip por criterio; su posición en la lista decide el orden que pide.
            GrupoDeChips(etiqueta = "Ordenar por") {
                // Label order must match both whens below: index 0 is TITLE, 1 is KEY, 2 is TEMPO.
                // Reordering this list alone makes the highlighted chip and the chosen order
                // disagree.
                listOf("Título", "Tonalidad", "Tempo").forEachIndexed { indice, etiqueta ->
                    val elegido =
                        when (state.songsOrder) {
                            SongOrder.TITLE -> indice == 0
                            SongOrder.KEY -> indice == 1
                            SongOrder.TEMPO -> indice == 2
                        }
                    Chip(
                        etiqueta = etiqueta,
                        elegido = elegido,
                        alElegir = {
                            ordenar(
                                when (indice) {
                                    // Every index past 1 falls to TEMPO, so a fourth label would
                                    // also sort by tempo.
                                    0 -> SongOrder.TITLE
                                    1 -> SongOrder.KEY
                                    else -> SongOrder.TEMPO
                                },
                            )
                        },
                    )
                }
            }
        }

        when {
            // An empty library is checked before "no matches", so an empty library never shows the
            // search message.
            !state.hasSongs ->
                Estado(
                    titulo = "Todavía no tienes canciones",
                    cuerpo = "Una canción es una sucesión de secciones —intro, verso, coro— con sus acordes. Con eso ya se puede tocar, y se puede encadenar en popurrís.",
                    glifo = Glifo.CANCION,
                    accion = "Crear una canción",
                    alActuar = onCrear,
                )
            state.hasSongsButNoMatches ->
                Estado(
                    titulo = "Ninguna canción coincide",
                    cuerpo = "No hay ninguna canción cuyo título contenga «${state.songsQuery.trim()}».",
                    glifo = Glifo.BUSCAR,
                    accion = "Borrar la búsqueda",
                    alActuar = { buscar("") },
                )
            else ->
                Column(verticalArrangement = Arrangement.spacedBy(Medidas.entreTarjetas)) {
                    // Con listas largas se indica cuántas se ven de cuántas hay.
                    if (state.visibleSongs.size >= 20) {
                        // Shown only from 20 visible songs up. For example, 25 matches out of 40
                        // reads "25 de 40".
                        InfoDeLista(state.visibleSongs.size, state.songs.size)
                    }
                    // Open and play receive the id, while options receive the whole summary.
                    state.visibleSongs.forEach { summary ->
                        FilaDeCancion(
                            summary,
                            { onAbrir(summary.id) },
                            { onTocar(summary.id) },
                            { onOpciones(summary) },
                        )
                    }
                }
        }
    }
}

/**
 * Línea de recuento sobre la lista: el total si se ven todas, si no «visibles de total».
 */
@Composable
private fun InfoDeLista(
    visibles: Int,
    total: Int,
) {
    // When every song is visible, only the total is shown. For example, 40 of 40 reads "40 en
    // total".
    Text(
        text = if (visibles == total) "$total en total" else "$visibles de $total",
        color = LocalTinta.current.textoSecundario,
        maxLines = 1,
        style = Tipografia.secundario,
    )
}
