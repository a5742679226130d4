package dev.selvadex.app.update

/**
 * Qué se leyó del metadato publicado.
 */
sealed interface Metadato {
    /**
     * Only this case carries a Publicacion; the other two carry just a reason.
     */
    data class Valido(val publicada: Publicacion) : Metadato
    /** Se leyó, pero no trae aviso; el motivo dice por qué. */
    data class SinAviso(val motivo: String) : Metadato
    /** Había un aviso, pero roto; el motivo dice por qué. */
    data class Invalido(val motivo: String) : Metadato
}
