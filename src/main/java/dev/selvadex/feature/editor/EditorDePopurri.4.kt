package dev.selvadex.feature.editor

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import dev.selvadex.application.presentation.MedleyEditorEvent
import dev.selvadex.application.presentation.MedleyEditorState
import dev.selvadex.ui.AvisoEnLinea
import dev.selvadex.ui.Campo
import dev.selvadex.ui.CampoDeSeleccion
import dev.selvadex.ui.CifraConEtiqueta
import dev.selvadex.ui.EncabezadoDeSeccion
import dev.selvadex.ui.Medidas
import dev.selvadex.ui.PastillaDeEstado
import dev.selvadex.ui.Tarjeta
import dev.selvadex.ui.TonoDeEstado
import dev.selvadex.ui.ValorDeCampo

/**
 * Editor de popurrís (`feature/editor`).
 */

@Composable
private fun TarjetaDeDatos(
    state: MedleyEditorState,
    onEvento: (MedleyEditorEvent) -> Unit,
    onHoja: (Hoja) -> Unit,
) {
    // Counts segments for which cancionDe returns null. A nonzero count shows the warning pill
    // below.
    val piezasSinResolver = state.medley.segments.count { cancionDe(state, it.source.songId) == null }
    val secciones = seccionesQueSuenan(state)

    Tarjeta {
        EncabezadoDeSeccion(titulo = "Datos")

        Campo(
            valor = state.titleInput,
            onValueChange = { onEvento(MedleyEditorEvent.SetTitle(it)) },
            etiqueta = "Título",
            placeholder = "Por ejemplo, Popurrí de entrada",
            error = "El popurrí necesita un nombre para guardarse.".takeIf { !state.hasSavableTitle },
            maxCaracteres = 80,
            esquinasRedondadas = true,
        )

        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(Medidas.aireGrande),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The singular is used only for exactly one, so zero reads "0 piezas".
            CifraConEtiqueta(state.medley.segments.size.toString(), if (state.medley.segments.size == 1) "pieza" else "piezas")
            CifraConEtiqueta(secciones.toString(), if (secciones == 1) "sección" else "secciones")
            when {
                // The pill appears only when at least one piece is unresolved. Otherwise the row
                // holds just the two figures.
                piezasSinResolver > 0 -> PastillaDeEstado(
                    if (piezasSinResolver == 1) "1 sin resolver" else "$piezasSinResolver sin resolver",
                    TonoDeEstado.PROBLEMA,
                )
            }
        }

        // Tempo: la cifra actual o, en Corriente, la procedencia.
        CampoDeSeleccion(
            etiqueta = "Tempo de todo el popurrí",
            valor = state.medley.tempoOverride?.toString() ?: "El de la primera pieza",
            onAbrir = { onHoja(Hoja.TempoDelPopurri) },
            corriente = state.medley.tempoOverride == null,
            descripcion = state.medley.tempoOverride
                ?.let { "Cambiar el tempo único del popurrí, ahora $it" }
                ?: "Poner un tempo único para todo el popurrí",
            valorDeCampo = if (state.medley.tempoOverride == null) ValorDeCampo.CORRIENTE else ValorDeCampo.CIFRA,
        )

        // A null keyOverride means each song keeps its own key. It is shown as the Corriente value
        // instead of a figure.
        CampoDeSeleccion(
            etiqueta = "Tonalidad de todo el popurrí",
            valor = state.medley.keyOverride?.toString() ?: "La de cada canción",
            onAbrir = { onHoja(Hoja.TonalidadDelPopurri) },
            corriente = state.medley.keyOverride == null,
            descripcion = state.medley.keyOverride
                ?.let { "Cambiar la tonalidad del popurrí, ahora $it" }
                ?: "Poner una tonalidad para todo el popurrí",
            valorDeCampo = if (state.medley.keyOverride == null) ValorDeCampo.CORRIENTE else ValorDeCampo.CIFRA,
        )

        // A null note shows as an empty field. Editing always sends the text, so clearing the
        // field sends "" rather than null.
        Campo(
            valor = state.medley.notes ?: "",
            onValueChange = { onEvento(MedleyEditorEvent.SetNotes(it)) },
            etiqueta = "Notas",
            ayuda = "Solo para ti. No entra en la pantalla de directo.",
            placeholder = "Cuándo se toca, con qué entra…",
            unaSolaLinea = false,
            maxCaracteres = 300,
            esquinasRedondadas = true,
        )

        // The draft notice is shown only while isExecutable() is false.
        if (!state.medley.isExecutable()) {
            AvisoEnLinea(
                texto = "Este popurrí es un borrador: con una pieza ya se puede tocar.",
                tono = TonoDeEstado.BORRADOR,
            )
        }
    }
}

/**
 * Matches on id.value and returns null when no available song has that id.
 */
private fun tituloDeLaCancion(state: MedleyEditorState, songId: String): String? =
    state.availableSongs.firstOrNull { it.id.value == songId }?.title

fun duracionEnPalabras(milisegundos: Long): String {
    // Adding 500 before dividing rounds to the nearest second: 1499 ms gives 1 s, 1500 ms gives 2
    // s. From one hour up, seconds are dropped, so 3 725 000 ms gives "1 h 2 min", while 125 000
    // ms gives "2:05".
    val totalSegundos = (milisegundos + 500) / 1000
    val horas = totalSegundos / 3600
    val minutos = (totalSegundos % 3600) / 60
    val segundos = totalSegundos % 60
    return if (horas > 0) {
        "$horas h $minutos min"
    } else {
        "$minutos:${segundos.toString().padStart(2, '0')}"
    }
}
