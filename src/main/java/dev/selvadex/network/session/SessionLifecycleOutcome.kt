package dev.selvadex.network.session

/** Resultado de procesar un mensaje, expresado como una intención observable. */
sealed interface SessionLifecycleOutcome {
    /**
     * Join refusals from the director machine also come back as Handled, carrying a JOIN_ACCEPTED
     * message that says no.
     */
    data class Handled(val effects: List<SessionLifecycleEffect>) : SessionLifecycleOutcome

    /** La máquina ignora el mensaje por ser desconocido o contradictorio. */
    data class Ignored(val reason: String) : SessionLifecycleOutcome

    /** Se rechaza la entrada de un participante. */
    data class Rejected(val reason: String) : SessionLifecycleOutcome
}
