package dev.selvadex.application.repertoire

import dev.selvadex.application.port.SongSummary
import dev.selvadex.domain.music.Key

/**
 * MAX_VALUE sorts after any computed key number or real tempo.
 */
private const val SIN_CLAVE: Int = Int.MAX_VALUE
private const val SIN_TEMPO: Int = Int.MAX_VALUE

/**
 * Ordena (o no) el repertorio según [order]. [SongOrder.TITLE] conserva el orden que entrega el
 * repositorio. Las canciones sin clave o sin tempo van al final del criterio en vez
 * de mezclarse entre las que sí lo tienen; a igualdad, decide el título.
 */
fun sortSongs(songs: List<SongSummary>, order: SongOrder): List<SongSummary> =
    when (order) {
        SongOrder.TITLE -> songs
        SongOrder.KEY ->
            songs.sortedWith(compareBy({ claveParaOrdenar(it.baseKey) }, { it.title.lowercase() }))
        SongOrder.TEMPO ->
            songs.sortedWith(compareBy({ it.baseTempo ?: SIN_TEMPO }, { it.title.lowercase() }))
    }

/** Clave → número ascendente a partir de la raíz y el modo; sin clave o ilegible, al final. */
private fun claveParaOrdenar(baseKey: String?): Int {
    if (baseKey == null) return SIN_CLAVE
    // Unparseable text sorts with missing keys, at the end.
    val key = Key.parseOrNull(baseKey) ?: return SIN_CLAVE
    // Two slots per root ordinal, mode ordinal added: root 3, mode 1 gives 7.
    return key.root.ordinal * 2 + key.mode.ordinal
}
