/*
 * Maps between ChordSymbol and ChordEvent's symbol/bassNote pair: a non-blank bassNote overrides
 * the parsed bass, and formatted text splits back at its last slash.
 */
@file:JvmName("ChordSymbolKt")

package dev.selvadex.domain.music

fun ChordEvent.chordSymbol(): ChordSymbol? {
    val base = ChordSymbol.parseOrNull(symbol) ?: return null
    return if (bassNote.isNullOrBlank()) base else base.copy(bass = bassNote)
}

fun ChordSymbol.toChordEventColumns(): Pair<String, String?> {
    val text = format()
    val slash = text.lastIndexOf('/')
    return if (slash >= 0) text.substring(0, slash) to text.substring(slash + 1) else text to null
}
