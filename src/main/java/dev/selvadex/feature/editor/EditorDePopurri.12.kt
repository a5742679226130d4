package dev.selvadex.feature.editor

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import dev.selvadex.application.presentation.MedleyEditorState
import dev.selvadex.application.presentation.SongOption
import dev.selvadex.application.presentation.label
import dev.selvadex.domain.identity.SegmentId
import dev.selvadex.domain.identity.SongId
import dev.selvadex.domain.music.Segment
import dev.selvadex.domain.music.SourceRef
import dev.selvadex.ui.BotonDeTexto
import dev.selvadex.ui.Campo
import dev.selvadex.ui.TonoDeEstado

@Composable
private fun HojaDeNumero(
    titulo: String, detalle: String, etiqueta: String, inicial: Int?, minimo: Int, maximo: Int, accion: String,
    onAplicar: (Int) -> Unit, onCancelar: () -> Unit,
    marcador: String? = null, ayuda: String? = null, etiquetaDeQuitar: String? = null, onQuitar: (() -> Unit)? = null,
) {
    // Without a key, inicial is read only on first composition, and later changes to it don't
    // reset the text.
    var texto by remember { mutableStateOf(inicial?.toString() ?: "") }
    val vacio = texto.trim().isEmpty()
    val numero = texto.trim().toIntOrNull()
    val valido = numero != null && numero in minimo..maximo
    val aviso = when {
        // When a remove action exists, an empty field shows no warning, but applying stays
        // disabled because valido is false.
        vacio && onQuitar == null -> "Hace falta un número entre $minimo y $maximo."
        !vacio && !valido -> "Escribe un número entre $minimo y $maximo."
        else -> null
    }
    // Keyed on numero, valido and onAplicar so the action always sees the current value. The check
    // inside repeats the guard in case it is called while disabled.
    val aplicar = remember(numero, valido, onAplicar) {
        {
            val n = numero
            if (n != null && valido) onAplicar(n)
        }
    }
    HojaDelEditor(
        titulo = titulo, detalle = detalle, accion = accion, onAccion = aplicar,
        accionHabilitada = valido, onCancelar = onCancelar,
    ) {
        Campo(
            valor = texto,
            onValorCambiado = { nuevo -> texto = nuevo.filter(Char::isDigit).take(4) },
            etiqueta = etiqueta,
            ayuda = ayuda,
            error = aviso,
            soloNumeros = true,
            marcador = marcador,
        )
        if (onQuitar != null && etiquetaDeQuitar != null) {
            BotonDeTexto(etiquetaDeQuitar, onClick = onQuitar, modifier = Modifier.fillMaxWidth())
        }
    }
}

// ─── Helpers de resolución ───

private fun segmentoDe(ui: MedleyEditorState?, id: SegmentId): Segment? =
    ui?.medley?.segments?.firstOrNull { it.id == id }

/**
 * indexOfFirst returns -1 when nothing matches, and takeIf turns that into null.
 */
private fun indiceDe(ui: MedleyEditorState?, id: SegmentId): Int? =
    ui?.medley?.segments?.indexOfFirst { it.id == id }?.takeIf { it >= 0 }

private fun cancionDe(ui: MedleyEditorState, songId: SongId): SongOption? =
    ui.availableSongs.firstOrNull { it.id == songId }

/**
 * Los fines válidos de un tramo que empieza en [desde]: hasta antes de la
 * siguiente sección abierta. Terminar en una abierta solo se admite si es
 * la última sección y el tramo empieza en ella.
 */
private fun indicesDeFinValidos(option: SongOption, desde: Int): List<Int> {
    // A start outside the song gives no ends, so iniciosValidos drops it.
    if (desde !in option.sectionIds.indices) return emptyList()
    val ultimo = option.sectionIds.lastIndex
    // If no open section lies from desde onward, every section from desde to the last is a valid
    // end.
    val firstOpen = (desde..ultimo).firstOrNull { option.sectionIsOpen[it] } ?: return (desde..ultimo).toList()
    return when {
        // An open section can be an end only when it is the last one and the span starts on it.
        // With 5 sections and section 4 open: desde 4 gives [4], desde 2 gives [2, 3], and desde 4
        // with section 2 open gives [4].
        firstOpen == ultimo && desde == ultimo -> listOf(ultimo)
        else -> (desde until firstOpen).toList()
    }
}

/**
 * En qué secciones puede EMPEZAR un tramo: las que tienen al menos un fin
 * válido (ver [indicesDeFinValidos]).
 */
private fun iniciosValidos(option: SongOption): List<Int> =
    option.sectionIds.indices.filter { indicesDeFinValidos(option, it).isNotEmpty() }

/** ¿El segmento termina en una sección abierta? */
private fun terminaEnAbierta(ui: MedleyEditorState, segment: Segment): Boolean {
    val option = cancionDe(ui, segment.source.songId) ?: return false
    val index = option.sectionIds.indexOf(segment.source.endSectionId)
    return index >= 0 && option.sectionIsOpen[index]
}

private fun tramoEnPalabras(cancion: SongOption?, source: SourceRef): String {
    if (cancion == null) return "No se pudo leer la canción de esta pieza"
    val start = cancion.sectionIds.indexOf(source.startSectionId)
    val end = cancion.sectionIds.indexOf(source.endSectionId)
    if (start < 0 || end < 0 || end < start) return "El tramo ya no existe en la canción"
    val nombres = cancion.sectionNames
    // n counts the steps between sections, so start 2 and end 5 give n = 3 and the text "(4
    // secciones)".
    return when (val n = end - start) {
        0 -> nombres[start]
        1 -> "${nombres[start]} y ${nombres[end]}"
        else -> "${nombres[start]} → ${nombres[end]} (${n + 1} secciones)"
    }
}

private fun datosDeLaCancion(opcion: SongOption): String {
    val fichas = mutableListOf<String>()
    fichas += if (opcion.sectionIds.size == 1) "1 sección" else "${opcion.sectionIds.size} secciones"
    if (opcion.sectionNames.isNotEmpty()) fichas += opcion.sectionNames.joinToString(", ")
    return fichas.joinToString(" · ")
}

/**
 * Cuántas secciones TOCARÍAS de verdad: cada pieza suena su tramo tantas
 * veces como diga su repetición. Las piezas sin canción o con un tramo
 * que ya no existe no suman.
 */
private fun seccionesQueSuenan(ui: MedleyEditorState): Int =
    ui.medley.segments.sumOf { segment ->
        val option = cancionDe(ui, segment.source.songId) ?: return@sumOf 0
        val start = option.sectionIds.indexOf(segment.source.startSectionId)
        val end = option.sectionIds.indexOf(segment.source.endSectionId)
        // A missing end gives -1, which is below any found start, so this one check covers it.
        // Example: start 1, end 3, repeat 2 adds (3 - 1 + 1) * 2 = 6.
        if (start < 0 || end < start) return@sumOf 0
        (end - start + 1) * segment.repeat.times
    }

private fun descripcionDePieza(
    numero: Int, total: Int, segment: Segment,
    cancion: SongOption?, tramo: String, abiertaYNoEsLaUltima: Boolean,
) = buildString {
    append("Pieza $numero de $total: ")
    append(cancion?.title ?: "No disponible")
    append(", ").append(tramo)
    if (segment.repeat.times > 1) append(", se toca ${segment.repeat.times} veces")
    append(", sale ").append(label(segment.transition))
    if (abiertaYNoEsLaUltima) append(". Termina en una sección abierta y no es la última pieza: hay que arreglarlo")
}

/** Cuántas piezas hay y cuántas no resuelven su canción. */
private fun resumenDePiezas(ui: MedleyEditorState): String {
    val total = piezasEnPalabras(ui.medley.segments.size)
    val rotas = ui.medley.segments.count { cancionDe(ui, it.source.songId) == null }
    if (rotas == 0) return total
    return "$total · $rotas sin resolver"
}

private fun piezasEnPalabras(n: Int) = when (n) {
    0 -> "todavía sin piezas"
    1 -> "1 pieza"
    else -> "$n piezas"
}

private fun estadoDeGuardado(ui: MedleyEditorState) =
    if (ui.isDirty) "Cambios sin guardar" else "Todo guardado"

private fun tonoDeGuardado(ui: MedleyEditorState) =
    if (ui.isDirty) TonoDeEstado.BORRADOR else TonoDeEstado.BIEN

/**
 * noExiste goes first so a missing medley never shows as loading.
 */
private fun cabeceraDelPopurri(ui: MedleyEditorState?, noExiste: Boolean): String = when {
    noExiste -> "Ya no está"
    ui == null -> "Leyendo…"
    else -> listOf(
        if (ui.isDirty) "Con cambios sin guardar" else "Guardado",
        piezasEnPalabras(ui.medley.segments.size)
    ).joinToString(" · ")
}
