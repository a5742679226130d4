/*
 * Lists the ways a candidate passphrase can be rejected, each paired with a Spanish message; the
 * messages state an allowed length of 8 to 32 characters.
 */
package dev.selvadex.network.security

/** What is wrong with a candidate passphrase. */
enum class PassphraseProblem {
    TOO_SHORT,
    TOO_LONG,
    HAS_SPACES,
    NO_LETTER,
    INVALID_CHARACTERS,
    ;

    /** Spanish message describing the problem. */
    fun message(): String = when (this) {
        TOO_SHORT -> "La contraseña debe tener al menos 8 caracteres."
        TOO_LONG -> "La contraseña no puede pasar de 32 caracteres."
        HAS_SPACES -> "La contraseña no puede llevar espacios."
        NO_LETTER -> "La contraseña debe tener al menos una letra."
        INVALID_CHARACTERS -> "La contraseña solo admite letras, números y signos normales."
    }
}
