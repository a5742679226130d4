/*
 * Enumerates the two reasons an admission request can be refused, each mapped to a fixed Spanish
 * message shown to the user.
 */
package dev.selvadex.network.security

/** Reason an admission request is refused. */
enum class AdmissionRefusal {
    TOO_MANY_PENDING,
    RATE_LIMITED,
    ;

    fun message(): String =
        when (this) {
            TOO_MANY_PENDING -> "El director tiene demasiadas solicitudes pendientes. Inténtalo en un momento."
            RATE_LIMITED -> "Demasiados intentos seguidos. Espera un momento y vuelve a intentarlo."
        }
}
