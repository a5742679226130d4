package dev.selvadex.app.update

/**
 * El resultado de una comprobación de actualizaciones.
 */
sealed interface ResultadoDeComprobacion {

    /** El canal publica una versión más nueva. */
    data class Disponible(val publicada: Publicacion) : ResultadoDeComprobacion

    /** La versión instalada ya es la última. */
    data class AlDia(val versionCode: Int, val versionName: String) : ResultadoDeComprobacion

    /** No hay nada de lo que avisar. */
    data object SinAviso : ResultadoDeComprobacion

    /** La comprobación no pudo completarse. */
    data object Fallo : ResultadoDeComprobacion
}
