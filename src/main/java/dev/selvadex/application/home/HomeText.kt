package dev.selvadex.application.home

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId

/** Etiqueta para un ítem sin título. */
internal const val MISSING_ITEM_LABEL = "No disponible"

/**
 * Etiqueta relativa de "hace cuánto" a partir de dos instantes.
 * Calcula por día de calendario (fecha local), no por 24 h exactas.
 */
fun relativeDayLabel(epochMs: Long, nowMs: Long, zone: ZoneId = ZoneId.systemDefault()): String {
    // Both instants use the same zone, so a play at 23:50 seen at 00:10 reads "ayer" though only
    // 20 minutes passed.
    val date = Instant.ofEpochMilli(epochMs).atZone(zone).toLocalDate()
    val today = Instant.ofEpochMilli(nowMs).atZone(zone).toLocalDate()
    val days = date.daysUntil(today)
    return when {
        // A timestamp later than now (negative days) also reads "hoy".
        days <= 0L -> "hoy"
        days == 1L -> "ayer"
        days < 30L -> "hace $days días"
        days < 60L -> "hace un mes"
        // Months are 30-day blocks: 59 days gives "hace un mes", 60 gives "hace 2 meses", 364
        // gives "hace 12 meses".
        days < 365L -> "hace ${days / 30} meses"
        days < 730L -> "hace un año"
        else -> "hace ${days / 365} años"
    }
}

/** Días de calendario entre [this] y [other] (signo: `other` posterior da positivo). */
private fun LocalDate.daysUntil(other: LocalDate): Long =
    other.toEpochDay() - this.toEpochDay()

/** "1 vez" / "N veces". */
fun timesInWords(n: Int): String = if (n == 1) "1 vez" else "$n veces"

/** "1 ejecución en total" / "N ejecuciones en total". */
fun executionsInWords(n: Int): String =
    if (n == 1) "1 ejecución en total" else "$n ejecuciones en total"

/**
 * Cadena corta del contenido de un evento ("Amazing Grace · Freedom · Marcha"), con
 * cuántos ítems quedan fuera del preview ("y N más") si hay más de [max].
 */
fun chainLabel(items: List<String?>, max: Int = 3, separador: String = " · "): String {
    // An empty list gives an empty string, never a bare "y 0 más".
    if (items.isEmpty()) return ""
    val text = items.take(max).joinToString(separador) { it ?: MISSING_ITEM_LABEL }
    // With max 3 and five items A..E the result is "A · B · C · y 2 más". Null titles show
    // MISSING_ITEM_LABEL.
    val extra = items.size - max
    return if (extra > 0) "$text${separador}y $extra más" else text
}
