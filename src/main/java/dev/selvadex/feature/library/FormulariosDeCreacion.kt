/*
 * Builds three creation sheets in Compose: a new song with its first section, a generic
 * single-name form, and a new concert. Each form keeps its inputs in remembered state. On every
 * recomposition it recomputes its error texts and a puedeCrear flag from that state. Create sets
 * intentada and calls onCrear with trimmed values only when puedeCrear holds, while Cancel and
 * closing the sheet both call onCancelar. The private helpers Bloque and SelectorDeChips give the
 * song form its headed groups and its index-based chip rows.
 */
package dev.selvadex.feature.library

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import dev.selvadex.domain.music.Key
import dev.selvadex.domain.music.MeasureStructure
import dev.selvadex.domain.music.Mode
import dev.selvadex.domain.music.PitchClass
import dev.selvadex.domain.music.SectionKind
import dev.selvadex.domain.music.TimeSignature
import dev.selvadex.ui.Boton
import dev.selvadex.ui.Campo
import dev.selvadex.ui.Chip
import dev.selvadex.ui.EncabezadoDeSeccion
import dev.selvadex.ui.JerarquiaDeBoton
import dev.selvadex.ui.Medidas
import dev.selvadex.ui.PanelDeHoja
import dev.selvadex.ui.AvisoEnLinea
import dev.selvadex.ui.Tipografia
import dev.selvadex.ui.TonoDeEstado
import dev.selvadex.ui.LocalTinta

// Formularios de creación. Cada uno es una hoja con Cancelar y Crear; cerrar la hoja
// equivale a cancelar.
//
// El título y los compases solo enseñan su error tras intentar crear; el tempo avisa en
// cuanto se escribe un valor fuera de rango.

private val FORMULAS = listOf(
    "4/4" to TimeSignature(4, 4),
    "3/4" to TimeSignature(3, 4),
    "2/4" to TimeSignature(2, 4),
)

// Crea una canción junto con su primera sección.
@Composable
fun FormularioDeCancion(
    onCancelar: () -> Unit,
    // La tonalidad solo se manda si se eligió tono; el modo la acompaña.
    onCrear: (
        titulo: String,
        seccion: SectionKind,
        compases: Int,
        formula: TimeSignature,
        subdivisiones: Int,
        bpm: Int?,
        key: Key?,
    ) -> Unit,
) {
    // The palette is only read for the colour of the no-key hint at the end of the form.
    val tinta = LocalTinta.current
    var titulo by remember { mutableStateOf("") }
    // Por defecto, verso.
    var seccion by remember { mutableStateOf(SectionKind.VERSE) }
    // The measure count is kept as text so the field can be empty while typing, and it starts at
    // "8" so a fresh form is already valid on that field.
    var texto by remember { mutableStateOf("8") }
    // Index into FORMULAS, so 0 starts the form on 4/4.
    var formulaIndice by remember { mutableStateOf(0) }
    // Tempo y tonalidad son opcionales.
    var bpmEscrito by remember { mutableStateOf("") }
    // A null tono stands for the "Sin tono" chip, and modo keeps its last value while tono is
    // null, so choosing a tone again restores the earlier mode.
    var tono by remember { mutableStateOf<PitchClass?>(null) }
    var modo by remember { mutableStateOf(Mode.MAJOR) }
    // Stays false until the first Create tap and is never reset, so the title and measure errors
    // appear only from then on.
    var intentada by remember { mutableStateOf(false) }

    // Input is filtered to at most three digits, so this is null only for an empty field and
    // otherwise lies in 0..999.
    val compases = texto.toIntOrNull()
    // Blank text becomes null here, which the when below treats as "no tempo" rather than as an
    // error.
    val bpmRecortado = bpmEscrito.trim().ifEmpty { null }
    val bpmNatural = bpmRecortado?.toIntOrNull()
    val errorTitulo = if (intentada && titulo.isBlank()) "La canción necesita un título." else null
    // Computed without looking at intentada so an invalid count still blocks puedeCrear, even
    // though the message is shown only after an attempt. For example, "0" or "" both give this
    // error.
    val errorCompases = if (compases == null || compases < 1) "Hacen falta al menos un compás." else null
    // Tempo is checked as soon as it is typed: "" gives no error and a null bpm, "15" and "450"
    // fall outside 20..400 and give the error, and "96" passes.
    val errorBpm = when {
        bpmEscrito.trim().isEmpty() -> null
        bpmNatural == null || bpmNatural !in 20..400 ->
            "El tempo va de 20 a 400 BPM. Si lo dejas vacío, la canción se guarda como borrador."
        else -> null
    }
    // Checks the title directly, because errorTitulo stays null before the first attempt and could
    // not block creation on its own.
    val puedeCrear = titulo.isNotBlank() && errorCompases == null && errorBpm == null

    PanelDeHoja(
        titulo = "Nueva canción",
        onCerrar = onCancelar,
        detalle = "Se crea con su primera sección para que puedas empezar a ponerle acordes.",
        accion = {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(Medidas.entreTarjetas),
            ) {
                Boton(
                    texto = "Cancelar",
                    onClick = onCancelar,
                    modifier = Modifier.weight(1f),
                    jerarquia = JerarquiaDeBoton.SECUNDARIA,
                )
                // intentada is set before the check so that a tap with invalid input makes the
                // hidden title and measure errors appear.
                Boton(
                    texto = "Crear",
                    onClick = {
                        intentada = true
                        if (puedeCrear) {
                            // The selected chip index maps straight back to the TimeSignature, and
                            // the subdivisions passed along are derived from it.
                            val formula = FORMULAS[formulaIndice].second
                            // puedeCrear already guarantees compases is non-null, so the 1 is only
                            // the fallback the type needs. bpmNatural is null for an empty field,
                            // and a Key is built only when a tone was chosen, pairing it with the
                            // current modo.
                            onCrear(
                                titulo.trim(),
                                seccion,
                                compases ?: 1,
                                formula,
                                MeasureStructure.subdivisionesDeLaFigura(formula),
                                bpmNatural,
                                tono?.let { Key(it, modo) },
                            )
                        }
                    },
                    modifier = Modifier.weight(1f),
                    activo = puedeCrear,
                )
            }
        },
    ) {
        // Title length is capped at 80 characters by the field, and the text is trimmed only when
        // it is sent.
        Campo(
            valor = titulo,
            onValor = { titulo = it },
            etiqueta = "Título",
            error = errorTitulo,
            maxCaracteres = 80,
            marcador = "Cómo se llama la canción",
        )

        Bloque(titulo = "Primera sección") {
            // Chips map to SectionKind by position in entries, so the enum's declaration order is
            // the on-screen order.
            SelectorDeChips(
                opciones = SectionKind.entries.map { it.defaultLabel },
                seleccionada = SectionKind.entries.indexOf(seccion),
                alElegir = { seccion = SectionKind.entries[it] },
            )
        }

        Bloque(titulo = "Cuánto dura esa sección") {
            Campo(
                valor = texto,
                // Solo dígitos, como mucho tres.
                onValor = { nuevo -> texto = nuevo.filter(Char::isDigit).take(3) },
                etiqueta = "Compases",
                error = if (intentada) errorCompases else null,
                soloNumeros = true,
            )
            // Labels and values both come from FORMULAS, so a chip index and formulaIndice always
            // refer to the same pair.
            SelectorDeChips(
                opciones = FORMULAS.map { it.first },
                seleccionada = formulaIndice,
                alElegir = { formulaIndice = it },
            )
        }

        // Sin tempo o sin tonalidad, la canción queda como borrador.
        Bloque(titulo = "Tempo y tonalidad (se pueden dejar para después)") {
            // Unlike the measure field, the tempo error is not gated on intentada and shows while
            // typing.
            Campo(
                valor = bpmEscrito,
                onValor = { nuevo -> bpmEscrito = nuevo.filter(Char::isDigit).take(3) },
                etiqueta = "Tempo en BPM",
                ayuda = "Opcional. Sin tempo, la canción queda como borrador.",
                error = errorBpm,
                soloNumeros = true,
                marcador = "Por ejemplo 96",
            )
            // Chip 0 is "Sin tono", so pitch classes are shifted by one: chip 3 selects
            // PitchClass.entries[2], and a null tono selects chip 0.
            SelectorDeChips(
                opciones = listOf("Sin tono") + PitchClass.entries.map { it.label },
                seleccionada = if (tono == null) 0 else PitchClass.entries.indexOf(tono) + 1,
                alElegir = { tono = if (it == 0) null else PitchClass.entries[it - 1] },
            )
            // The mode choice is shown only when a tone is chosen, because the mode is sent only
            // inside a Key.
            if (tono != null) {
                SelectorDeChips(
                    opciones = listOf("Mayor", "Menor"),
                    seleccionada = if (modo == Mode.MAJOR) 0 else 1,
                    alElegir = { modo = if (it == 0) Mode.MAJOR else Mode.MINOR },
                )
            } else {
                Text(
                    text = "Sin tonalidad, la canción también queda como borrador.",
                    color = tinta.textoSecundario,
                    maxLines = 2,
                    style = Tipografia.secundario,
                )
            }
        }
    }
}

// Formulario de un solo nombre; título, etiqueta, detalle y marcador los pone quien lo usa.
@Composable
fun FormularioDeTitulo(
    titulo: String,
    etiqueta: String,
    detalle: String,
    marcador: String,
    onCancelar: () -> Unit,
    onCrear: (String) -> Unit,
) {
    // Holds the typed name, and intentada gates the empty-name error as in the song form.
    var texto by remember { mutableStateOf("") }
    var intentada by remember { mutableStateOf(false) }
    // Whitespace-only text counts as empty, so "   " cannot be created.
    val puedeCrear = texto.isNotBlank()

    PanelDeHoja(
        titulo = titulo,
        onCerrar = onCancelar,
        detalle = detalle,
        accion = {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(Medidas.entreTarjetas),
            ) {
                Boton(
                    texto = "Cancelar",
                    onClick = onCancelar,
                    modifier = Modifier.weight(1f),
                    jerarquia = JerarquiaDeBoton.SECUNDARIA,
                )
                // The name is trimmed before it is handed over, so "  Coro " arrives as "Coro".
                Boton(
                    texto = "Crear",
                    onClick = {
                        intentada = true
                        if (puedeCrear) onCrear(texto.trim())
                    },
                    modifier = Modifier.weight(1f),
                    activo = puedeCrear,
                )
            }
        },
    ) {
        Campo(
            valor = texto,
            onValor = { texto = it },
            etiqueta = etiqueta,
            error = if (intentada && texto.isBlank()) "Hace falta un nombre." else null,
            maxCaracteres = 80,
            marcador = marcador,
        )
    }
}

// Crea un concierto vacío, con nombre y fecha opcional.
@Composable
fun FormularioDeConcierto(
    onCancelar: () -> Unit,
    onCrear: (nombre: String, ocurreEl: String?) -> Unit,
) {
    // The date is free text and never validated, so only the name decides puedeCrear.
    var nombre by remember { mutableStateOf("") }
    var fecha by remember { mutableStateOf("") }
    var intentada by remember { mutableStateOf(false) }
    val puedeCrear = nombre.isNotBlank()

    PanelDeHoja(
        titulo = "Nuevo concierto",
        onCerrar = onCancelar,
        detalle = "Se crea vacío: después le añades los temas en el orden en que los vas a tocar.",
        accion = {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(Medidas.entreTarjetas),
            ) {
                Boton(
                    texto = "Cancelar",
                    onClick = onCancelar,
                    modifier = Modifier.weight(1f),
                    jerarquia = JerarquiaDeBoton.SECUNDARIA,
                )
                // A blank date is sent as null rather than as an empty string, for example "  "
                // becomes null, while a non-blank date is trimmed.
                Boton(
                    texto = "Crear",
                    onClick = {
                        intentada = true
                        if (puedeCrear) onCrear(nombre.trim(), fecha.trim().ifEmpty { null })
                    },
                    modifier = Modifier.weight(1f),
                    activo = puedeCrear,
                )
            }
        },
    ) {
        Campo(
            valor = nombre,
            onValor = { nombre = it },
            etiqueta = "Nombre del concierto",
            error = if (intentada && nombre.isBlank()) "Hace falta un nombre." else null,
            marcador = "Por ejemplo, Culto del domingo",
            maxCaracteres = 80,
        )
        // Limited to 40 characters, and it has no error state because any text, including none, is
        // accepted.
        Campo(
            valor = fecha,
            onValor = { fecha = it },
            etiqueta = "Fecha",
            ayuda = "Es texto libre. Sirve para que tú lo reconozcas, no para ordenar por fecha.",
            marcador = "Cuando quieras: 12 de octubre",
            maxCaracteres = 40,
        )
        AvisoEnLinea(
            texto = "El nombre del concierto se lee entero en la pantalla de Directo: cuánto " +
                "más corto, mejor se ve desde lejos.",
            tono = TonoDeEstado.NEUTRO,
        )
    }
}

/**
 * Stacks a section heading above the given content, left-aligned and spaced by Medidas.aire, to
 * group related fields inside the song form.
 */
@Composable
private fun Bloque(
    titulo: String,
    contenido: @Composable () -> Unit,
) {
    Column(
        verticalArrangement = Arrangement.spacedBy(Medidas.aire),
        horizontalAlignment = Alignment.Start,
    ) {
        EncabezadoDeSeccion(titulo)
        contenido()
    }
}

/**
 * Lays out one chip per option in a wrapping row and reports taps by index, leaving callers to map
 * indices back to their own values. A chip is marked selected only when its index equals
 * seleccionada, so a value outside the list's range selects none. The accessibility description
 * falls back to the option text whenever descripcionDe is absent or returns null.
 */
@Composable
private fun SelectorDeChips(
    opciones: List<String>,
    seleccionada: Int,
    alElegir: (Int) -> Unit,
    // Descripción por índice para el lector de pantalla; sin ella se usa la propia opción.
    descripcionDe: ((Int) -> String?)? = null,
) {
    FlowRow(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(Medidas.airePequeno),
        verticalArrangement = Arrangement.spacedBy(Medidas.airePequeno),
    ) {
        opciones.forEachIndexed { indice, opcion ->
            Chip(
                texto = opcion,
                seleccionado = indice == seleccionada,
                onClick = { alElegir(indice) },
                descripcion = descripcionDe?.invoke(indice) ?: opcion,
            )
        }
    }
}
