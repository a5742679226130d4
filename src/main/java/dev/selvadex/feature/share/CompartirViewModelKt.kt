@file:JvmName("CompartirViewModelKt")

package dev.selvadex.feature.share

import dev.selvadex.application.port.ObyPackage
import dev.selvadex.application.usecase.ExportOby
import dev.selvadex.application.usecase.ImportObyPackage
import dev.selvadex.application.usecase.ObyEntityDecision
import dev.selvadex.application.usecase.ObyEntityKind
import dev.selvadex.application.usecase.ObyPlanOutcome

/** Texto pluralizado en español: `1 canción` / `3 canciones`. */
fun plural(n: Int, singular: String, plural: String): String =
    "$n " + if (n == 1) singular else plural

/**
 * Resumen de lo que se ha compartido: «Contiene 2 canciones, 1 popurrí, 1 concierto». Si no hay
 * nada, indica que no hay nada que compartir.
 */
fun resumenDeLoExportado(o: ExportOby.Output): String {
    // Zero counts are left out and the order is always songs, medleys, concerts. For example, 2,
    // 0, 1 gives "Contiene 2 canciones, 1 concierto".
    val partes = buildList {
        if (o.songCount > 0) add(plural(o.songCount, "canción", "canciones"))
        if (o.medleyCount > 0) add(plural(o.medleyCount, "popurrí", "popurrís"))
        if (o.concertCount > 0) add(plural(o.concertCount, "concierto", "conciertos"))
    }
    return if (partes.isEmpty()) "No hay nada que compartir" else "Contiene " + partes.joinToString(", ")
}

/** Mensaje para un archivo incompleto, con el número de elementos a los que apunta. */
fun mensajeDeIncompleto(cuantos: Int): String =
    "El archivo está incompleto: faltan $cuantos elemento(s) a los que apunta. No se ha importado nada."

/**
 * Resume el resultado de una importación en lenguaje del usuario: qué se ha incorporado por sección
 * y, si hubo, cuántos elementos se conservaron tal cual (los que ya tenías).
 */
fun mensajeDeImportacion(report: ImportObyPackage.Report): String {
    val secciones = buildList {
        // Each section counts only ids that were actually added, not everything in the file.
        if (report.addedSongIds.isNotEmpty()) add(plural(report.addedSongIds.size, "canción", "canciones") + " en Canciones")
        if (report.addedMedleyIds.isNotEmpty()) add(plural(report.addedMedleyIds.size, "popurrí", "popurrís") + " en Popurrís")
        if (report.addedConcertIds.isNotEmpty()) add(plural(report.addedConcertIds.size, "concierto", "conciertos") + " en Conciertos")
    }
    val conservados = report.keptLocalIds.size
    // Nothing added with some items kept means the user already had everything. Nothing added and
    // nothing kept means the file was empty.
    val base = if (secciones.isEmpty()) {
        if (conservados > 0) "No había nada nuevo que guardar: ya tenías todo lo que trae el archivo."
        else "El archivo no traía contenido que guardar."
    } else {
        "Importado: " + secciones.joinToString(", ") + "."
    }
    // The kept count is appended whether or not anything was added.
    return if (conservados > 0) "$base Se han conservado $conservados elemento(s) que ya tenías." else base
}

/**
 * Construye la previsualización legible de un paquete ya decodificado y planificado. Función pura.
 */
fun previsualizacionDe(paquete: ObyPackage, plan: ObyPlanOutcome.Ready): PrevisualizacionDeImportacion =
    PrevisualizacionDeImportacion(
        raiz = paquete.rootKind,
        titulo = paquete.rootTitle,
        canciones = plan.plan.count(ObyEntityKind.SONG),
        popurris = plan.plan.count(ObyEntityKind.MEDLEY),
        conciertos = plan.plan.count(ObyEntityKind.CONCERT),
        nuevas = plan.plan.count(ObyEntityDecision.NEW),
        identicas = plan.plan.count(ObyEntityDecision.IDENTICAL),
        conflictos = plan.plan.items
            .filter { it.decision == ObyEntityDecision.CONFLICT }
            .map { "${it.kind.etiqueta()}: ${it.title}" },
        avisos = plan.plan.avisos,
    )
