package dev.selvadex.feature.library

import dev.selvadex.application.home.chainLabel
import dev.selvadex.application.port.EventSummary
import dev.selvadex.application.port.MedleySummary
import dev.selvadex.application.port.SongSummary

// Summary texts for the song, medley and concert entries of the library screen.

private fun datosDeCancion(cancion: SongSummary): String =
    buildList {
        // Only exactly one takes the singular; zero reads "0 secciones".
        add(if (cancion.sectionCount == 1) "1 sección" else "${cancion.sectionCount} secciones")
        // Tempo is truncated, not rounded, so 120.7 shows as "120 BPM".
        cancion.baseTempo?.let { add("${it.toInt()} BPM") }
        if (cancion.baseTempo == null) add("sin tempo")
    }.joinToString(" · ")

private fun descripcionDeCancion(cancion: SongSummary): String {
    val secciones = if (cancion.sectionKinds.isEmpty()) "" else
        ", secciones: ${cancion.sectionKinds.joinToString(", ") { it.defaultLabel }}"
    val borrador = if (cancion.isExecutable) "" else ", borrador"
    return "Canción ${cancion.title}, ${datosDeCancion(cancion)}$secciones$borrador"
}

private fun cadenaDePopurri(popurri: MedleySummary): String =
    if (popurri.sources.isEmpty())
        if (popurri.segmentCount == 1) "1 pieza, todavía sin contenido"
        else "${popurri.segmentCount} piezas, todavía sin contenido"
    else
        chainLabel(popurri.sources)

private fun datosDeConcierto(concierto: EventSummary): String =
    buildList {
        concierto.date?.let(::add)
        add(if (concierto.itemCount == 1) "1 tema" else "${concierto.itemCount} temas")
        // The chain label is built only when items is non-empty; the "sin temas" note below
        // depends on itemCount instead.
        concierto.items.takeIf { it.isNotEmpty() }?.let { chainLabel(it) }?.let(::add)
        if (concierto.itemCount == 0) add("todavía sin temas")
    }.joinToString(" · ")

private fun descripcionDeConcierto(concierto: EventSummary): String {
    val temas = if (concierto.items.isEmpty()) "sin temas"
    else "temas: ${concierto.items.joinToString(", ") { it ?: "No disponible" }}"
    val borrador = if (concierto.isExecutable) "" else ", borrador"
    // With no date, the separator is dropped too.
    val fecha = concierto.date?.let { "$it, " }.orEmpty()
    return "Concierto ${concierto.title}, $fecha$temas$borrador"
}
