package dev.selvadex.application.live

/** Resultado de intentar abrir un evento para vivo. */
sealed interface LiveOpenResult {
    /**
     * Only Ready carries a session; NotFound carries no reason.
     */
    data class Ready(val session: LiveSession) : LiveOpenResult
    data class NotExecutable(val reason: String) : LiveOpenResult
    data object NotFound : LiveOpenResult
}
