package dev.selvadex.application.session

/**
 * Una discrepancia de forma entre la copia local de una canción y la del director, ya convertida en
 * **palabras**.
 *
 * @property id El de la canción.
 * @property titulo El de la copia del director.
 */
internal data class ConflictoDeCancion(
    val id: String,
    val titulo: String,
    val formaLocal: String,
    val formaDelDirector: String,
)
