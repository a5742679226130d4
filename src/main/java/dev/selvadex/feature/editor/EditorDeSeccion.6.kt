package dev.selvadex.feature.editor

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import dev.selvadex.application.presentation.SectionEditorState
import dev.selvadex.ui.EncabezadoDeSeccion
import dev.selvadex.ui.Glifo
import dev.selvadex.ui.Tarjeta
import dev.selvadex.ui.Tipografia
import dev.selvadex.ui.localTinta

// Encabezado que despliega u oculta un bloque de opciones; el resumen se añade al título si no está vacío.
@Composable
private fun OpcionesPlegables(
    etiqueta: String,
    abierto: Boolean,
    onAlternar: () -> Unit,
    resumen: String,
    cuerpo: @Composable () -> Unit,
) {
    // A blank or whitespace-only summary adds no separator, so the title never ends in a lone dot.
    val sufijo = if (resumen.isBlank()) "" else " · $resumen"
    EncabezadoDeSeccion(
        titulo = etiqueta + sufijo,
        onAccion = onAlternar,
        textoAccion = if (abierto) "Ocultar" else "Más opciones",
        iconoAccion = if (abierto) Glifo.CHEVRON_ABAJO else Glifo.CHEVRON_DERECHA,
        descripcionAccion = if (abierto) "Ocultar $etiqueta" else "Más opciones: desplegar $etiqueta",
    )
    // The body is composed only while open.
    if (abierto) cuerpo()
}

@Composable
fun TarjetaDeAcordes(ui: SectionEditorState, onCelda: (Int, Int) -> Unit, onFormula: (Int) -> Unit) {
    val n = ui.section.chords.size
    // Zero chords shows the bare title, and one chord uses the singular form.
    val etiqueta = when (n) { 0 -> "Acordes"; 1 -> "1 acorde"; else -> "$n acordes" }
    // Widest measure wins: measures of 4, 8 and 4 slots give 8. With no measures the max is null
    // and falls back to 0.
    val slots = (0 until ui.measureCount).maxOfOrNull { ui.beatSlotsInMeasure(it) } ?: 0
    val resumen = "$etiqueta · $slots posiciones por compás"
    Tarjeta {
        EncabezadoDeSeccion(titulo = etiqueta, descripcion = resumen)
        Text(
            "Toca una casilla para escribir el cifrado que empieza en esa posición. El punto significa que sigue el acorde anterior.",
            color = localTinta.current.textoSecundario,
            maxLines = 3,
            style = Tipografia.secundario,
        )
        RejillaDeAcordes(ui, onCelda, onFormula)
    }
}
