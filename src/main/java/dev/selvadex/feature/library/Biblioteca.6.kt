package dev.selvadex.feature.library

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import dev.selvadex.application.port.EventSummary
import dev.selvadex.application.repertoire.EventOrder
import dev.selvadex.ui.Buscador
import dev.selvadex.ui.Chip
import dev.selvadex.ui.Estado
import dev.selvadex.ui.Glifo
import dev.selvadex.ui.GrupoDeChips
import dev.selvadex.ui.Medidas

// ── Pestaña: Conciertos ──────────────────────────────────────────────────────

@Composable
private fun PestanaDeConciertos(
    state: LibraryUiState,
    buscar: (String) -> Unit,
    ordenar: (EventOrder) -> Unit,
    onAbrir: (String) -> Unit,
    onTocar: (String) -> Unit,
    onOpciones: (EventSummary) -> Unit,
    onCrear: () -> Unit,
) {
    // Los conciertos que se pintan, ya filtrados por la búsqueda.
    val visibles = state.visibleEvents
    Column(verticalArrangement = Arrangement.spacedBy(Medidas.entreTarjetas)) {
        // La búsqueda va siempre; el orden solo si hay conciertos.
        Buscador(
            query = state.eventsQuery,
            onQueryChange = buscar,
            etiqueta = "Buscar un concierto por su título",
        )
        if (state.hasEvents) {
            GrupoDeChips(titulo = "Ordenar por") {
                // The order of these labels must match the index mapping below and in alCambiar.
                // Swapping them would select and apply the wrong criterion.
                val criterios = listOf("Título", "Estado")
                criterios.forEachIndexed { i, etiqueta ->
                    val seleccionado = when (state.eventsOrder) {
                        EventOrder.TITLE -> i == 0
                        EventOrder.STATE -> i == 1
                    }
                    // Keyed on ordenar and i, so the Chip gets the same lambda instance across
                    // recompositions until the callback changes. Index 0 maps to TITLE and any
                    // other index to STATE.
                    val alCambiar = remember(ordenar, i) {
                        { ordenar(if (i == 0) EventOrder.TITLE else EventOrder.STATE) }
                    }
                    Chip(etiqueta = etiqueta, seleccionado = seleccionado, alClicar = alCambiar)
                }
            }
        }
        when {
            // Vacío REAL de la biblioteca: ninguna búsqueda puede revelar lo que no existe.
            !state.hasEvents -> Estado(
                titulo = "Todavía no tienes conciertos",
                mensaje = "Un concierto es el orden en que vas a tocar tus canciones y popurrís. " +
                    "Es lo único que entra en directo: desde aquí se toca.",
                glifo = Glifo.CONCIERTO,
                accion = "Crear un concierto",
                alPulsar = onCrear,
            )
            // Hay conciertos pero ninguno coincide con la búsqueda: estado explicado, con el
            // remedio de borrar la búsqueda.
            state.hasEventsButNoMatches -> Estado(
                titulo = "Ningún concierto coincide",
                mensaje = "No hay ningún concierto cuyo título contenga «" +
                    state.eventsQuery.trim() + "».",
                glifo = Glifo.BUSCAR,
                accion = "Borrar la búsqueda",
                alPulsar = remember(buscar) { { buscar("") } },
            )
            else -> {
                // El ALCANCE, a la vista: cuántos se pintan sobre el total.
                InfoDeLista(visibles.size, state.events.size)
                for (resumen in visibles) {
                    // Inside a plain for loop, remember slots are tracked by position. Keying on
                    // resumen makes a reordered or changed list rebuild each lambda instead of
                    // reusing one bound to another concert's id.
                    val alAbrir = remember(onAbrir, resumen) { { onAbrir(resumen.id) } }
                    val alTocar = remember(onTocar, resumen) { { onTocar(resumen.id) } }
                    val alOpciones = remember(onOpciones, resumen) { { onOpciones(resumen) } }
                    FilaDeConcierto(
                        summary = resumen,
                        onAbrir = alAbrir,
                        onTocar = alTocar,
                        onOpciones = alOpciones,
                    )
                }
            }
        }
    }
}
