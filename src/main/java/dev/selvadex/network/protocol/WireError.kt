/*
 * Carries a network error as a code string plus a Spanish detail message; the companion lists the
 * known codes, each string equal to its constant's name.
 */
package dev.selvadex.network.protocol

/** Errores tipados de la red. El mensaje humano llega en castellano (`detail`). */
data class WireError(val code: String, val detail: String) {
    /**
     * Because code is a plain String, nothing in this type rejects a value outside these
     * constants.
     */
    companion object {
        const val VERSION_MISMATCH = "VERSION_MISMATCH"
        const val UNSECURE_CHANNEL = "UNSECURE_CHANNEL"
        const val NOT_APPROVED = "NOT_APPROVED"
        const val STALE_STATE = "STALE_STATE"
        const val MALFORMED_PAYLOAD = "MALFORMED_PAYLOAD"
        const val ADMISSION_REQUIRED = "ADMISSION_REQUIRED"
        const val ADMISSION_REFUSED = "ADMISSION_REFUSED"
        const val INVITATION_INVALID = "INVITATION_INVALID"
        const val INVITATION_EXPIRED = "INVITATION_EXPIRED"
        const val GRANT_INVALID = "GRANT_INVALID"
        const val ACCESS_REVOKED = "ACCESS_REVOKED"
        const val UNKNOWN_TYPE = "UNKNOWN_TYPE"
    }
}
