package dev.selvadex.feature.library

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import dev.selvadex.application.port.MedleySummary
import dev.selvadex.application.repertoire.MedleyOrder
import dev.selvadex.ui.Buscador
import dev.selvadex.ui.Chip
import dev.selvadex.ui.Estado
import dev.selvadex.ui.GrupoDeChips
import dev.selvadex.ui.Glifo
import dev.selvadex.ui.LocalTinta
import dev.selvadex.ui.Medidas

// InfoDeLista and FilaDePopurri are declared elsewhere in this file.

/**
 * La pestaña «Popurrís» de la biblioteca: buscador, orden y la lista, o el estado vacío o sin
 * coincidencias.
 */
@Composable
private fun PestanaDePopurris(
    state: LibraryUiState,
    buscar: (String) -> Unit,
    ordenar: (MedleyOrder) -> Unit,
    onAbrir: (String) -> Unit,
    onTocar: (String) -> Unit,
    onOpciones: (MedleySummary) -> Unit,
    onCrear: () -> Unit,
) {
    val tinta = LocalTinta.current
    val visibles = state.visibleMedleys

    Column(verticalArrangement = Arrangement.spacedBy(Medidas.entreTarjetas)) {
        Buscador(
            valor = state.medleysQuery,
            alCambiar = buscar,
            descripcion = "Buscar un popurr\u00ed por su t\u00edtulo",
        )

        // The sort chips stay visible while a search has no matches, and are hidden only when
        // there are no medleys at all.
        if (state.hasMedleys) {
            GrupoDeChips("Ordenar por") {
                listOf("T\u00edtulo", "Estado").forEachIndexed { indice, etiqueta ->
                    // El primer chip ordena por título y el segundo por estado.
                    val seleccionado = when (state.medleysOrder) {
                        MedleyOrder.TITLE -> indice == 0
                        MedleyOrder.STATE -> indice == 1
                    }
                    // Keyed on ordenar and indice so each chip keeps the same click lambda across
                    // recompositions. Index 0 maps to TITLE and any other index to STATE.
                    val alPulsar = remember(ordenar, indice) {
                        { ordenar(if (indice == 0) MedleyOrder.TITLE else MedleyOrder.STATE) }
                    }
                    Chip(etiqueta, seleccionado, alPulsar)
                }
            }
        }

        when {
            // Checked first, so the no-matches branch below is reached only when medleys exist.
            !state.hasMedleys -> Estado(
                titulo = "Todav\u00eda no tienes popurr\u00eds",
                descripcion = "Un popurr\u00ed encadena trozos de tus canciones y se toca de una vez, sin parar entre una y otra.",
                emblema = Glifo.POPURRI,
                accion = "Crear popurr\u00ed",
                alAccion = onCrear,
            )

            state.hasMedleysButNoMatches -> {
                // Clearing the search means sending an empty query.
                val limpiar = remember(buscar) { { buscar("") } }
                Estado(
                    titulo = "Ning\u00fan popurr\u00ed coincide",
                    descripcion = "No hay ning\u00fan popurr\u00ed cuyo t\u00edtulo contenga \u00ab${state.medleysQuery.trim()}\u00bb.",
                    emblema = Glifo.BUSCAR,
                    accion = "Borrar la b\u00fasqueda",
                    alAccion = limpiar,
                )
            }

            else -> {
                // Shows the filtered count against the total, for example 3 of 10.
                InfoDeLista(visibles.size, state.medleys.size)
                visibles.forEach { summary ->
                    val abrirFila = remember(onAbrir, summary) { { onAbrir(summary.id) } }
                    val tocarFila = remember(onTocar, summary) { { onTocar(summary.id) } }
                    val opcionesFila = remember(onOpciones, summary) { { onOpciones(summary) } }
                    FilaDePopurri(summary, abrirFila, tocarFila, opcionesFila)
                }
            }
        }
    }
}
