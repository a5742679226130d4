package dev.selvadex.domain.music

/**
 * Referencia a un archivo de audio.
 *
 * @param path Ruta del archivo.
 */
@JvmInline
value class AudioRef(val path: String)
