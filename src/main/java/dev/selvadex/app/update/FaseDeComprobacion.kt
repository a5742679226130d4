package dev.selvadex.app.update

/**
 * Fase del aviso de actualización.
 */
sealed interface FaseDeComprobacion {
    /** Estado de partida, antes de comprobar nada. */
    data object Inicial : FaseDeComprobacion

    /** Consultando el metadato. */
    data object Comprobando : FaseDeComprobacion

    /** El servidor dice que hay una publicación disponible. */
    data class Disponible(val versionName: String, val versionCode: Int, val enlaceDeDescarga: String) :
        FaseDeComprobacion

    /** La versión instalada está al día. */
    data class AlDia(val versionName: String, val versionCode: Int) : FaseDeComprobacion

    /** No se avisa de ninguna publicación. */
    data object SinAviso : FaseDeComprobacion

    /** La comprobación falló. */
    data object Fallo : FaseDeComprobacion
}
