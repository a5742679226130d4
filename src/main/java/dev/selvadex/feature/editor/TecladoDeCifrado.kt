package dev.selvadex.feature.editor

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.toggleableState
import androidx.compose.ui.state.ToggleableState
import androidx.compose.ui.unit.dp

import dev.selvadex.application.presentation.displayChord
import dev.selvadex.domain.music.ChordQuality
import dev.selvadex.domain.music.ChordSeventh
import dev.selvadex.domain.music.ChordSymbol
import dev.selvadex.domain.music.ChordTension
import dev.selvadex.domain.music.isObyChordText
import dev.selvadex.domain.music.obyChordSuggestions
import dev.selvadex.domain.music.toChordEventColumns
import dev.selvadex.ui.Boton
import dev.selvadex.ui.BotonDeTexto
import dev.selvadex.ui.Campo
import dev.selvadex.ui.JerarquiaDeBoton
import dev.selvadex.ui.Medidas
import dev.selvadex.ui.Tipografia
import dev.selvadex.ui.LocalTinta

/**
 * La hoja del cifrado: el campo con las sugerencias que salen de lo escrito (entre los
 * acordes de la canción y los recientes), el constructor detrás de un botón y, si se
 * puede, el botón de quitar el acorde de esta posición.
 */
@Composable
internal fun HojaDeCifrado(
    titulo: String,
    detalle: String,
    semilla: String,
    acordesDeLaCancion: List<String>,
    recientes: List<String>,
    onCerrar: () -> Unit,
    onPoner: (simbolo: String, cifradoAbierto: String?) -> Unit,
    onQuitar: (() -> Unit)?,
) {
    // The sheet's colours come from the current ink; the chip and text colours below all read from
    // it.
    val tinta = LocalTinta.current
    // Keyed on semilla, so a new seed from the caller resets the typed text, while typing only
    // changes this local state.
    var cifrado by remember(semilla) { mutableStateOf(semilla) }
    // The builder starts hidden and is shown or hidden only by the text button further down.
    var constructorAbierto by remember { mutableStateOf(false) }
    // Las sugerencias salen de lo escrito, entre los acordes de la canción y los recientes.
    val sugerencias = remember(cifrado, acordesDeLaCancion, recientes) {
        // Recomputed only when the typed text or either chord list changes; the typed text, the
        // song's chords, the recent chords and 8 are passed straight through.
        obyChordSuggestions(cifrado, acordesDeLaCancion, recientes, 8)
    }

    // Mientras escribo: ¿esto se guardará tal cual se lee?
    val cifradoEsValido = isObyChordText(cifrado)
    // A blank field gives an empty label, which hides the preview line further down; otherwise the
    // trimmed text is passed through displayChord.
    val etiqueta = if (cifrado.isBlank()) "" else displayChord(cifrado.trim(), null)

    // The action is enabled only while the typed text passes isObyChordText, and its description
    // changes to match.
    HojaDelEditor(
        titulo = titulo,
        detalle = detalle,
        accion = "Poner",
        onAccion = {
            val partes = ChordSymbol.parseOrNull(cifrado)?.toChordEventColumns() ?: (cifrado.trim() to null)
            onPoner(partes.first, partes.second)
        },
        onCancelar = onCerrar,
        activa = cifradoEsValido,
        descripcionDeAccion = if (cifradoEsValido) {
            "Poner $etiqueta en esta posición"
        } else {
            "El cifrado no se puede guardar todavía"
        },
    ) {
        // El motivo, a la vista: el mensaje solo aparece cuando se escribió algo y no es
        // un acorde válido.
        val aviso = when {
            // A valid chord shows no warning, and neither does an empty field; only non-blank
            // invalid text gets the message.
            cifradoEsValido -> null
            cifrado.isBlank() -> null
            else -> "Todavía no se puede guardar: el cifrado está a medias o la raíz no es una nota. " +
                "Un paréntesis sin cerrar o una alteración de más no valen."
        }
        // Every edit is cut to its first 24 characters before it is stored, so pasted longer text
        // is silently shortened.
        Campo(
            valor = cifrado,
            onValor = { cifrado = it.take(24) },
            etiqueta = "Cifrado",
            ayuda = "Se escribe como en el papel. Las sugerencias de abajo salen de lo que escribes.",
            error = aviso,
            marcador = "Cm7, F#m7b5, C/E, N.C.",
        )
        // The preview appears only when the displayed form differs from what was typed, for
        // example when the typed text is not already written in that form.
        if (etiqueta.isNotEmpty() && etiqueta != cifrado.trim()) {
            Text("Se guardará como: `$etiqueta`", style = Tipografia.overline, color = tinta.progreso, maxLines = 1)
        }
        // With no suggestions the whole section is left out rather than shown empty.
        if (sugerencias.isNotEmpty()) {
            Apartado("Sugerencias") {
                // indexOf gives -1 when the trimmed text is not one of the suggestions, so no chip
                // is highlighted.
                val resaltada = sugerencias.indexOf(cifrado.trim())
                // Tapping a suggestion replaces the whole field with it; suggestions are
                // recomputed from that new text.
                FlowChips(
                    opciones = sugerencias,
                    seleccionada = resaltada,
                    onElegir = { cifrado = sugerencias[it] },
                    descripcionDe = { "Escribir ${sugerencias[it]}" },
                )
            }
        }
        // The label follows the current state, so the same button both opens and closes the
        // builder.
        BotonDeTexto(
            texto = if (constructorAbierto) "Ocultar el constructor" else "Escribir con el constructor",
            onClick = { constructorAbierto = !constructorAbierto },
            color = tinta.textoSecundario,
        )
        if (constructorAbierto) {
            // The builder reads the field's current text and writes back into the same cifrado
            // state as typing does.
            ConstructorDeCifrado(
                textoActual = cifrado,
                onResultado = { cifrado = it },
            )
        }
        // The remove button exists only when the caller passes a callback, so a position with
        // nothing to remove shows none.
        if (onQuitar != null) {
            Boton(
                texto = "Quitar el acorde",
                onClick = onQuitar,
                jerarquia = JerarquiaDeBoton.PELIGROSA,
                descripcion = "Dejar esta posición del compás sin acorde",
                modifier = Modifier.fillMaxWidth(),
            )
        }
    }
}

/**
 * El constructor: los chips del acorde (raíz → calidad → séptima → tensiones → bajo),
 * que se ensamblan solos en el símbolo que se muestra arriba. "Poner esto" lo escribe en
 * el campo, donde se puede corregir a mano después.
 */
@Composable
private fun ConstructorDeCifrado(
    textoActual: String,
    onResultado: (String) -> Unit,
) {
    // Defaults are C, major, no seventh, no tensions and no separate bass, used when the field
    // text cannot be parsed.
    var raiz by remember { mutableStateOf("C") }
    var calidad by remember { mutableStateOf(ChordQuality.MAJOR) }
    var septima by remember { mutableStateOf(ChordSeventh.NONE) }
    var tensiones by remember { mutableStateOf(setOf<ChordTension>()) }
    // Null: sin bajo aparte.
    var bajo by remember { mutableStateOf<String?>(null) }
    // Adoptar lo que ya hay escrito: abrir el constructor sobre un cifrado que se entiende
    // pinta ESE acorde, no el Do mayor que sale por defecto.
    LaunchedEffect(textoActual) {
        // Text that does not parse leaves the chips as they were, so a half-typed chord does not
        // wipe the current choices.
        val parsed = ChordSymbol.parseOrNull(textoActual) ?: return@LaunchedEffect
        raiz = parsed.root
        calidad = parsed.quality
        septima = parsed.seventh
        tensiones = parsed.tensions
        // All five parts are taken from the parsed chord, so a parsed chord without a bass clears
        // any bass chosen earlier.
        bajo = parsed.bass
    }
    val tinta = LocalTinta.current
    // The symbol is rebuilt from the five states on every recomposition, so each chip tap updates
    // the heading at once.
    val simbolo = ChordSymbol(raiz, calidad, septima, tensiones, bajo).format()

    // Sections appear in the order the symbol is assembled: root, quality, seventh, tensions,
    // bass.
    Column(verticalArrangement = Arrangement.spacedBy(14.dp), horizontalAlignment = Alignment.Start) {
        Text(
            text = "Se construye: $simbolo",
            style = Tipografia.cuerpo,
            color = tinta.textoPrincipal,
            maxLines = 1,
        )
        // The highlighted chip is found by the root's position in SELECTABLE_ROOTS, and a tap
        // writes that entry back.
        Apartado("Tónica") {
            FlowChips(
                opciones = ChordSymbol.SELECTABLE_ROOTS,
                seleccionada = ChordSymbol.SELECTABLE_ROOTS.indexOf(raiz),
                onElegir = { raiz = ChordSymbol.SELECTABLE_ROOTS[it] },
                descripcionDe = { "Tónica ${ChordSymbol.SELECTABLE_ROOTS[it]}" },
            )
        }
        Apartado("Calidad") {
            // Chip positions follow ChordQuality.entries order, so the index maps straight back to
            // the enum value.
            SelectorDeChips(
                opciones = ChordQuality.entries.map { it.label },
                seleccionada = ChordQuality.entries.indexOf(calidad),
                onElegir = { calidad = ChordQuality.entries[it] },
            )
        }
        Apartado("Séptima") {
            // Same index-to-entry mapping as the quality row, here over ChordSeventh.entries.
            SelectorDeChips(
                opciones = ChordSeventh.entries.map { it.label },
                seleccionada = ChordSeventh.entries.indexOf(septima),
                onElegir = { septima = ChordSeventh.entries[it] },
            )
        }
        Apartado("Tensiones (se pueden elegir varias)") {
            // seleccionada is -1 so no chip is picked by index; the marcadas list decides each
            // chip on its own.
            FlowChips(
                opciones = ChordTension.entries.map { it.label },
                seleccionada = -1,
                onElegir = {
                    val tension = ChordTension.entries[it]
                    tensiones = if (tension in tensiones) tensiones - tension else tensiones + tension
                },
                marcadas = ChordTension.entries.map { it in tensiones },
                descripcionDe = { "Tensión ${ChordTension.entries[it].label}" },
            )
        }
        Apartado("Bajo") {
            // Chip 0 is "Sin bajo", so every root is shifted by one: the root at position i in
            // SELECTABLE_ROOTS is chip i + 1, and tapping chip 0 sets the bass back to null.
            val opciones = listOf("Sin bajo") + ChordSymbol.SELECTABLE_ROOTS
            SelectorDeChips(
                opciones = opciones,
                seleccionada = bajo?.let { ChordSymbol.SELECTABLE_ROOTS.indexOf(it) + 1 } ?: 0,
                onElegir = { bajo = if (it == 0) null else ChordSymbol.SELECTABLE_ROOTS[it - 1] },
                descripcionDe = { if (it == 0) "Sin bajo" else "Bajo en ${ChordSymbol.SELECTABLE_ROOTS[it - 1]}" },
            )
        }
        // Writing the symbol into the field changes textoActual, which re-runs the effect above
        // and parses the same symbol, so the chips keep what was built.
        Boton(
            texto = "Poner esto en el campo",
            onClick = { onResultado(simbolo) },
            jerarquia = JerarquiaDeBoton.SECUNDARIA,
            descripcion = "Escribir $simbolo en el campo del cifrado",
            modifier = Modifier.fillMaxWidth(),
        )
    }
}

/**
 * Chips en varias filas para elegir una opción; la elegida sale con el acento. Con
 * [marcadas], cada chip se marca por su cuenta y pueden ir varios a la vez.
 */
@Composable
private fun FlowChips(
    opciones: List<String>,
    seleccionada: Int,
    onElegir: (Int) -> Unit,
    descripcionDe: ((Int) -> String)? = null,
    marcadas: List<Boolean>? = null,
) {
    // With marcadas null the row works as a single choice; with it, each chip is checked
    // separately.
    val tinta = LocalTinta.current
    // Varias filas que bajan en vez de una línea que desborda a la derecha.
    FlowRow(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        // The list index is what onElegir and descripcionDe receive, so callers map it back to
        // their own option list.
        opciones.forEachIndexed { indice, etiqueta ->
            val marcada = marcadas?.getOrNull(indice) ?: (indice == seleccionada)
            Box(
                modifier = Modifier
                    .heightIn(min = Medidas.objetivo)
                    .clip(RoundedCornerShape(Medidas.radioPildora))
                    .background(if (marcada) tinta.acento else tinta.superficieAlta)
                    .then(
                        if (marcada) Modifier
                        else Modifier.border(Medidas.hairline, tinta.bordeFuerte, RoundedCornerShape(Medidas.radioPildora))
                    )
                    .clickable { onElegir(indice) }
                    .semantics {
                        // Multi-select rows are exposed to accessibility as checkboxes with a
                        // toggle state, and single-choice rows as selected radio buttons.
                        if (marcadas != null) {
                            toggleableState = ToggleableState(marcada)
                            role = Role.Checkbox
                        } else {
                            selected = marcada
                            role = Role.RadioButton
                        }
                        // Without descripcionDe, the visible label is used as the spoken
                        // description.
                        contentDescription = descripcionDe?.invoke(indice) ?: etiqueta
                    }
                    .padding(horizontal = 12.dp, vertical = 9.dp),
                contentAlignment = Alignment.Center,
            ) {
                // Marked chips use the colour meant for text on the accent, so the label stays
                // visible on the filled background.
                Text(
                    text = etiqueta,
                    style = Tipografia.overline,
                    color = if (marcada) tinta.sobreAcento else tinta.textoSecundario,
                    maxLines = 1,
                )
            }
        }
    }
}
