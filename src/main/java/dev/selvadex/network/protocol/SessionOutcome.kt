package dev.selvadex.network.protocol

/**
 * Resultado de procesar un sobre en la sesion.
 */
sealed interface SessionOutcome {

    /**
     * The envelope was processed; effects lists what follows from it and may be empty.
     */
    data class Handled(val effects: List<SessionEffect>) : SessionOutcome

    /**
     * El sobre fue rechazado; reason explica el motivo.
     */
    data class Rejected(val reason: String) : SessionOutcome

    /**
     * El sobre no produce cambios; reason explica el motivo.
     */
    data class Ignored(val reason: String) : SessionOutcome

    /**
     * El epoch de la sesion paso de from a to.
     */
    data class EpochChanged(val from: Long, val to: Long) : SessionOutcome
}
