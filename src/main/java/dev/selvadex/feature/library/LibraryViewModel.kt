package dev.selvadex.feature.library

private const val OPENING_CHORDS = 3

/**
 * Filtro por texto: el título contiene el query recortado, sin distinguir
 * mayúsculas. Un query en blanco o vacío no filtra nada.
 */
internal fun String.matches(query: String): Boolean =
    query.isBlank() || contains(query.trim(), ignoreCase = true)
