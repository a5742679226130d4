package dev.selvadex.feature.live

/**
 * Par (cifrado, cuenta) a renderizar por una fila de "lo que viene".
 *
 * @property cifrado cifrado del acorde, o `null` si no se muestra.
 * @property cuenta cuenta formateada, o `null` si no se muestra.
 */
internal data class FilaDeLoQueViene(
    val cifrado: String?,
    val cuenta: String?,
)
