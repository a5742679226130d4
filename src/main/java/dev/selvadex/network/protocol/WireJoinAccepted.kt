package dev.selvadex.network.protocol

data class WireJoinAccepted(
    val accepted: Boolean,
    val reason: String = "",
    val info: WireSessionInfo? = null,
    val repertoire: WireRepertoire? = null,
    val pending: Boolean = false,
    /** Concesión de reconexión opaca. Vacía cuando no se emite. */
    val grant: String = ""
) {
    /**
     * Coherencia semántica: si se aceptó debe venir la cabecera de sesión; si quedó pendiente
     * de autorización NO debe venir el repertorio. Devuelve el motivo de rechazo del mensaje
     * o `null` si es válido.
     */
    fun validationError(): String? {
        // Structural checks come first, so a missing part is reported before any fault inside the
        // parts.
        if (accepted && info == null) return "aceptado sin metadatos de sesion"
        if (pending && repertoire != null) return "respuesta pendiente con repertorio"
        if (!pending && accepted && repertoire == null) return "aceptado sin repertorio"
        if (!accepted && reason.isBlank()) return "rechazado sin motivo"
        // A pending acceptance carries no repertoire, so only the session info is checked.
        if (accepted && pending) return info?.validationError()
        if (accepted) {
            // Repertoire faults win over session-info faults.
            repertoire?.validationError()?.let { return it }
            return info?.validationError()
        }
        return null
    }
}
