package dev.selvadex.application.session

/**
 * Resultado de resolver el repertorio de una sesión.
 */
sealed interface RepertoireOutcome {
    /** Repertorio listo. */
    data class Ready(val repertoire: SessionRepertoire) : RepertoireOutcome

    /** No se pudo producir un repertorio válido. */
    data class Failed(val reason: String, val detail: String = "") : RepertoireOutcome
}
