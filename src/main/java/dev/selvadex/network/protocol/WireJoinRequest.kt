package dev.selvadex.network.protocol

data class WireJoinRequest(
    val role: String,
    val displayName: String,
    /** Token opaco de invitación (64 caracteres hexadecimales). Puede ir vacío. */
    val invitationProof: String = "",
    /** Huella del cliente (64 caracteres hexadecimales). Puede ir vacía. */
    val clientFingerprint: String = "",
    /** Concesión de reconexión opaca (64 caracteres hexadecimales). Puede ir vacía. */
    val reconnectGrant: String = ""
) {
    /**
     * Validación FORMAL de la solicitud (nombre no vacío, rol conocido, huella, prueba de
     * invitación y concesión con forma de token). NO decide admisión. Devuelve el motivo de
     * rechazo o `null`.
     */
    fun validationError(): String? {
        if (displayName.isBlank()) return "displayName vacio"
        // Checked apart from parsing so an empty role gets its own message, not "rol desconocido".
        if (role.isBlank()) return "role vacio"
        if (WireSessionRole.parse(role) == null) return "rol desconocido ($role)"
        // Optional tokens may be empty. Non-empty ones must be exactly 64 hex characters, in
        // either case. A 63-character value or one containing 'g' fails.
        if (clientFingerprint.isNotEmpty() && !clientFingerprint.isHex64()) return "huella de cliente invalida"
        if (invitationProof.isNotEmpty() && !invitationProof.isHex64()) return "prueba de invitacion invalida"
        if (reconnectGrant.isNotEmpty() && !reconnectGrant.isHex64()) return "concesion invalida"
        return null
    }

    private fun String.isHex64(): Boolean =
        length == 64 && all { it in '0'..'9' || it in 'a'..'f' || it in 'A'..'F' }
}
