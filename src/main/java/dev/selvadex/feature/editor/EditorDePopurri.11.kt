package dev.selvadex.feature.editor

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextOverflow
import dev.selvadex.application.presentation.SongOption
import dev.selvadex.application.presentation.label
import dev.selvadex.domain.identity.SectionId
import dev.selvadex.domain.music.Segment
import dev.selvadex.domain.music.SourceRef
import dev.selvadex.ui.Glifo
import dev.selvadex.ui.HojaDeOpciones
import dev.selvadex.ui.OpcionDeHoja
import dev.selvadex.ui.Tinta
import dev.selvadex.ui.Tipografia

/**
 * The two states hold section indices into option.sectionNames, the start in state and the end in
 * state1. list and list1 are the allowed starts and ends.
 */
@Composable
private fun HojaTramoDePieza(
    pair: Pair<SectionId, SectionId>?,
    option: SongOption,
    tinta: Tinta,
    list: List<Int>,
    state: MutableState<Int>,
    state1: MutableState<Int>,
    list1: List<Int>,
) {
    Apartado("Desde qué sección") {
        val nombres = list.map { option.sectionNames[it] }
        // This is -1 when the current start is not among the offered starts.
        val indexOf = list.indexOf(state.value)
        // The end index is reset whenever the start changes, so a newly chosen start never leaves
        // a stale end behind. With no valid end from the new start, the end equals the start,
        // giving a one-section span.
        val function = remember(state, list, state1, option) {
            { i: Int ->
                state.value = list[i]
                // Al cambiar el inicio, el fin salta al último fin válido desde ahí.
                val integer = indicesDeFinValidos(option, state.value).lastOrNull()
                state1.value = integer ?: state.value
            }
        }
        val function1 = remember(option, list) {
            { i: Int -> "Desde ${option.sectionNames[list[i]]}" }
        }
        SelectorDeChips(nombres, indexOf, function, etiqueta = function1)
    }
    Apartado("Hasta qué sección") {
        val nombres = list1.map { option.sectionNames[it] }
        // This is -1 when the current end is not in list1.
        val indexOf = list1.indexOf(state1.value)
        val function = remember(state1, list1) {
            { i: Int ->
                val first0 = list1[i]
                state1.value = first0
            }
        }
        val function1 = remember(option, list1) {
            { i: Int -> "Hasta ${option.sectionNames[list1[i]]}" }
        }
        SelectorDeChips(nombres, indexOf, function, etiqueta = function1)
    }
    // The summary appears only when a complete start/end pair exists.
    if (pair != null) {
        val s = "Entra: ${tramoEnPalabras(option, SourceRef(option.id, pair.first, pair.second))}"
        val cuerpo: TextStyle = Tipografia.cuerpo
        Text(
            text = s,
            color = tinta.textoPrincipal,
            overflow = TextOverflow.Ellipsis,
            maxLines = 2,
            style = cuerpo
        )
    }
}

@Composable
private fun HojaOpcionesDePieza(
    numero: Int,
    total: Int,
    segment: Segment,
    cancion: SongOption?,
    onAbrirCancion: () -> Unit,
    onHoja: (Hoja) -> Unit,
    onMover: (Int) -> Unit,
    onQuitar: () -> Unit,
    onCerrar: () -> Unit,
) {
    // A count of 1 reads "una vez", and any other count N reads "N veces".
    val s =
        if (segment.repeat.times == 1) "una vez" else "${segment.repeat.times} veces"
    val list = mutableListOf<OpcionDeHoja>()
    var s1 = "No disponible"
    val title: String = cancion?.title ?: "No disponible"
    val s2 = "Abrir «$title»"
    val glifo = Glifo.CHEVRON_DERECHA
    // The sheet closes before the song opens.
    val function5 = remember(onCerrar, onAbrirCancion) {
        { onCerrar(); onAbrirCancion() }
    }
    list.add(OpcionDeHoja(s2, glifo, function5))
    val glifo1 = Glifo.NOTA
    val function6 = remember(onHoja, segment) {
        { onHoja(Hoja.TramoDePieza(segment.id)) }
    }
    list.add(OpcionDeHoja("Cambiar el tramo de secciones", glifo1, function6))
    val s3 = "Repeticiones: $s"
    val glifo2 = Glifo.BUCLE
    val function7 = remember(onHoja, segment) {
        { onHoja(Hoja.RepeticionesDePieza(segment.id)) }
    }
    list.add(OpcionDeHoja(s3, glifo2, function7))
    val s4 = "Salida: ${label(segment.transition)}"
    val glifo3 = Glifo.SIGUIENTE
    val function8 = remember(onHoja, segment) {
        { onHoja(Hoja.TransicionDePieza(segment.id)) }
    }
    list.add(OpcionDeHoja(s4, glifo3, function8))
    // Positions are 1-based. Moving up is offered only below the first piece and moving down only
    // above the last, so piece 1 of 3 shows only "Bajar".
    if (numero > 1) {
        val glifo4 = Glifo.ARRIBA
        val function9 = remember(onMover) {
            { onMover(-1) }
        }
        list.add(OpcionDeHoja("Subir una posición", glifo4, function9))
    }
    if (numero < total) {
        val glifo4 = Glifo.ABAJO
        val function9 = remember(onMover) {
            { onMover(1) }
        }
        list.add(OpcionDeHoja("Bajar una posición", glifo4, function9))
    }
    val glifo4 = Glifo.BORRAR
    val function9 = remember(onQuitar) {
        { onQuitar() }
    }
    list.add(OpcionDeHoja("Quitar del popurrí", glifo4, function9, true))
    val list1: List<OpcionDeHoja> = list
    val s5 = "Pieza $numero de $total"
    // The subtitle keeps "No disponible" when there is no song or the song has no title.
    if (cancion != null) {
        val title1 = cancion.title
        if (title1 != null) {
            s1 = title1
        }
    }
    HojaDeOpciones(
        s5,
        list1,
        onCerrar,
        subtitulo = "$s1 · ${tramoEnPalabras(cancion, segment.source)}"
    )
}
