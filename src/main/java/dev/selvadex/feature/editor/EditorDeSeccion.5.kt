package dev.selvadex.feature.editor

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import dev.selvadex.domain.music.TimeSignature
import dev.selvadex.ui.Boton
import dev.selvadex.ui.EncabezadoDeSeccion
import dev.selvadex.ui.Glifo
import dev.selvadex.ui.JerarquiaDeBoton
import dev.selvadex.ui.LocalTinta
import dev.selvadex.ui.Medidas
import dev.selvadex.ui.Tipografia

// Sheet that lets a single bar take another time signature; index 0 keeps the section's one.
@Composable
private fun HojaDeFormulaDeCompas(
    compas: Int,
    formulaDeSeccion: TimeSignature,
    formulaActual: TimeSignature?,
    alCerrar: () -> Unit,
    alCambiar: (TimeSignature?) -> Unit
) {
    // Options are shifted by one against FORMULAS: index i > 0 means FORMULAS[i - 1], and index 0
    // stands for no override.
    val opciones = listOf("Como la sección") + FORMULAS.map { it.first }
    // Keyed on compas so the choice resets when the sheet opens for another bar. A formulaActual
    // not found in FORMULAS gives indexOfFirst -1, so +1 lands on 0, the section's signature.
    var indice by remember(compas) {
        mutableStateOf(
            if (formulaActual != null) FORMULAS.indexOfFirst { it.second == formulaActual } + 1 else 0
        )
    }
    // compas is zero-based, so the text shows compas + 1. Index 0 reports null, which clears the
    // bar's override.
    HojaDelEditor(
        titulo = "Fórmula del compás ${compas + 1}",
        resumen = "La sección está en $formulaDeSeccion. Un compás suelto puede ir en otra fórmula: es lo que pasa en una canción de verdad.",
        accionPrimaria = if (indice == 0) "Dejar el compás con la fórmula de la sección" else "Poner el compás ${compas + 1} en ${FORMULAS[indice - 1].first}",
        etiquetaAccionPrimaria = "Poner",
        alAccionar = { alCambiar(if (indice == 0) null else FORMULAS[indice - 1].second) },
        alCerrar = alCerrar
    ) {
        // The labels read opciones, so they stay in step with the same index shift.
        SelectorDeChips(
            opciones,
            indice,
            { indice = it },
            etiqueta = { if (it == 0) "Sin cambio: la fórmula de la sección" else "Fórmula ${opciones[it]}" }
        )
        Text(
            text = "Al cambiar la fórmula se recortan los acordes de ESE compás que queden fuera de las posiciones nuevas: se llevan al último hueco en vez de perderse.",
            style = Tipografia.secundario,
            color = LocalTinta.current.textoSecundario,
            maxLines = 3
        )
    }
}

// Danger zone that removes a whole section from the song.
@Composable
private fun ZonaDePeligroDeSeccion(etiqueta: String, alEliminar: () -> Unit) {
    Column(verticalArrangement = Arrangement.spacedBy(Medidas.airePequeno)) {
        EncabezadoDeSeccion(texto = "Zona de peligro")
        Text(
            text = "Eliminar la sección la quita de la canción junto con sus acordes y sus guías.",
            style = Tipografia.secundario,
            color = LocalTinta.current.textoSecundario,
            maxLines = 3
        )
        Boton(
            texto = "Eliminar la sección",
            alAccionar = alEliminar,
            jerarquia = JerarquiaDeBoton.PELIGROSA,
            etiquetaAccesibilidad = "Quitar $etiqueta de la canción",
            glifo = Glifo.BORRAR,
        )
    }
}
