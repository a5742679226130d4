@file:JvmName("DateTextKt")

package dev.selvadex.application.presentation

import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.time.format.DateTimeParseException
import java.time.format.FormatStyle
import java.util.Locale

/**
 * Presenta una fecha ISO (`yyyy-MM-dd`) en el idioma local: "11 de julio de 2026", no
 * "2026-07-11". Si el texto está vacío, no tiene la forma de una fecha o no se puede leer,
 * se devuelve tal cual.
 */
fun humanDate(raw: String, locale: Locale = Locale.getDefault()): String {
    val recortado = raw.trim()
    if (recortado.isEmpty()) return raw
    // Drops any time after the first space and accepts slashes, so yyyy/MM/dd hh:mm reads as
    // yyyy-MM-dd.
    val isoEntero = recortado.substringBefore(' ').replace('/', '-')
    if (isoEntero.length != 10) return raw
    val fecha = try {
        LocalDate.parse(isoEntero, DateTimeFormatter.ISO_LOCAL_DATE)
    } catch (e: DateTimeParseException) {
        // Every failure returns the original text, untrimmed.
        return raw
    }
    return fecha.format(DateTimeFormatter.ofLocalizedDate(FormatStyle.LONG).withLocale(locale))
}
