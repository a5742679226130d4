package dev.selvadex.feature.editor

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import dev.selvadex.application.presentation.MedleyEditorState
import dev.selvadex.application.presentation.label
import dev.selvadex.application.usecase.PasoDelRecorrido
import dev.selvadex.application.usecase.RecorridoDeEjecucion
import dev.selvadex.domain.music.Transition
import dev.selvadex.ui.CifraConEtiqueta
import dev.selvadex.ui.AvisoEnLinea
import dev.selvadex.ui.Filo
import dev.selvadex.ui.Medidas
import dev.selvadex.ui.Pastilla
import dev.selvadex.ui.Tinta
import dev.selvadex.ui.Tipografia
import dev.selvadex.ui.TonoDeEstado
import dev.selvadex.ui.localTinta

// Contenido de la tarjeta del recorrido: cifras, avisos, nota del cálculo
// y la lista de pasos.
@Composable
private fun ColumnScope.TarjetaDelRecorridoContenido(
    piezaIlegible: Boolean,
    ejecucion: RecorridoDeEjecucion,
    duracion: Long?,
    tinta: Tinta,
    state: MedleyEditorState,
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(Medidas.aireGrande),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The singular applies only to exactly one pass, so zero reads "0 pasadas".
        CifraConEtiqueta(
            valor = ejecucion.totalDePasadas.toString(),
            etiqueta = if (ejecucion.totalDePasadas == 1) "pasada" else "pasadas",
        )
        // La duración se muestra SÓLO si se pudo calcular: si no, no hay
        // cifra que inventar. Lo que falta se dice abajo, con su razón.
        if (duracion != null) {
            CifraConEtiqueta(
                valor = duracionEnPalabras(duracion),
                etiqueta = "aprox. a ${ejecucion.bpmEfectivo} BPM",
            )
        }
    }
        // Una pieza que no se puede leer deja la ruta incompleta y el
        // popurrí sin poder tocarse.
        if (piezaIlegible) {
            AvisoEnLinea(
                mensaje = "Hay una pieza que no se puede leer, así que esta ruta " +
                    "está incompleta: mientras siga así, el popurrí no se puede " +
                    "tocar.",
                tono = TonoDeEstado.PROBLEMA,
            )
        }
    // Las referencias cuyo contenido falta no suman en esta ruta.
    if (ejecucion.referenciasQueFaltan.isNotEmpty()) {
        AvisoEnLinea(
            mensaje = "Falta contenido de " +
                ejecucion.referenciasQueFaltan.joinToString(", ") { "«$it»" } +
                ": lo que falta no suma en esta ruta.",
            tono = TonoDeEstado.PROBLEMA,
        )
    }
        // Copied to a local so Kotlin can smart-cast it to non-null. If the duration is missing
        // and no reason is given, no notice is shown.
        val porQueNoHayDuracion = ejecucion.porQueNoHayDuracion
        if (duracion == null && porQueNoHayDuracion != null) {
            AvisoEnLinea(
                mensaje = porQueNoHayDuracion,
                tono = TonoDeEstado.BORRADOR,
            )
        }
        // Nota fija del cálculo: la duración es el tiempo al tempo del
        // popurrí, sin las esperas del director ni los cambios de tempo en
        // vivo. El silencio que trae una transición sólo se menciona si
        // algún paso lo trae.
        val hayPausa = ejecucion.pasos.any { it.salida is Transition.WithSilence }
        val texto = buildString {
            append("Estimación al tempo del popurrí, sin contar las esperas del director ni los cambios de tempo en vivo")
            // This clause continues the sentence before the closing period, so the text ends in a
            // single "." either way.
            if (hayPausa) {
                append(", ni el silencio que trae alguna pieza: no se ejecuta")
            }
            append(".")
        }
        Text(
            text = texto,
            color = tinta.textoSecundario,
            style = Tipografia.secundario,
        )
        // Se listan hasta 40 pasos; del resto sólo se dice cuántos quedan.
        Filo()
        val pasos = ejecucion.pasos
        // take(40) returns the whole list when it is shorter. With 55 steps, 40 rows are drawn and
        // the line below reads "y 15 pasadas más".
        val visibles = pasos.take(40)
        visibles.forEach { paso ->
            FilaDelRecorrido(paso, state)
        }
        // This is true only when the list was cut, so short routes get no trailing line.
        if (pasos.size > visibles.size) {
            Text(
                text = "y ${pasos.size - visibles.size} pasadas más",
                color = tinta.textoSecundario,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                style = Tipografia.secundario,
            )
        }
}

@Composable
private fun FilaDelRecorrido(paso: PasoDelRecorrido, state: MedleyEditorState) {
    val tinta = localTinta.current
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(Medidas.airePequeno),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = paso.numero.toString(),
            color = tinta.textoSecundario,
            maxLines = 1,
            style = Tipografia.cifra,
        )
        // The weight makes this column take the width left after the number and the pills. Long
        // section or song names are then cut with an ellipsis instead of pushing the pills off the
        // row.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(Medidas.airePequeno),
        ) {
            Text(
                text = paso.seccion,
                color = tinta.textoPrincipal,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                style = Tipografia.titulo,
            )
            // If no title is found for the song, the row still shows a line, with a fixed text in
            // its place.
            val titulo = tituloDeLaCancion(state, paso.deLaCancion) ?: "No disponible"
            Text(
                text = "de «$titulo»",
                color = tinta.textoSecundario,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                style = Tipografia.secundario,
            )
        }
        // Sólo se etiqueta la vuelta si hay más de una.
        if (paso.pasadas > 1) {
            // The pill uses the pass number and the total, so the second of three passes reads
            // "vuelta 2 de 3".
            Pastilla(
                texto = "vuelta ${paso.pasada} de ${paso.pasadas}",
                color = tinta.textoPrincipal,
            )
        }
        // The exit pill is shown on every row, even when the step has a single pass.
        Pastilla(
            texto = paso.salida.label(),
            color = tinta.textoSecundario,
        )
    }
}
