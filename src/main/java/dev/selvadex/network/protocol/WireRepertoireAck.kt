package dev.selvadex.network.protocol

/** El cliente confirma el hash verificado del repertorio o explica el rechazo. */
data class WireRepertoireAck(val accepted: Boolean, val verifiedHash: String, val reason: String = "") {
    /**
     * Coherencia: una confirmación aceptada trae un hash verificado PLAUSIBLE (≥ 16 caracteres).
     * NO valida que coincida con el hash esperado. Una rechazada debe explicar el motivo.
     */
    fun validationError(): String? = when {
        accepted && verifiedHash.isBlank() -> "confirmacion sin hash verificado"
        // Reached only with a non-blank hash: 15 characters fails, 16 passes.
        accepted && verifiedHash.length < 16 -> "hash verificado demasiado corto ($verifiedHash)"
        // The hash of a rejection is never checked.
        !accepted && reason.isBlank() -> "rechazo sin motivo"
        else -> null
    }
}
