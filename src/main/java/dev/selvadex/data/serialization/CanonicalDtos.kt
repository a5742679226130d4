package dev.selvadex.data.serialization

import dev.selvadex.domain.music.TimeSignature

/**
 * Parsea una formula de compas canonica ("4/4") a [TimeSignature].
 * Tolerante a espacios alrededor del '/'.
 */
internal fun parseTimeSignature(text: String): TimeSignature {
    val partes = text.trim().split('/')
    require(partes.size == 2) { "Formula de compas invalida: '$text'" }
    // A non-numeric part makes toInt throw NumberFormatException, an IllegalArgumentException, as
    // "x/4" does.
    return TimeSignature(partes[0].trim().toInt(), partes[1].trim().toInt())
}
