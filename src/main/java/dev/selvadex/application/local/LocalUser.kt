package dev.selvadex.application.local

/**
 * El usuario local: nombre de músico mostrable.
 */
data class LocalUser(val displayName: String?) {
    /** Nombre efectivo para mostrar (nunca vacío). */
    val effectiveName: String get() = displayName?.takeIf { it.isNotBlank() } ?: DEFAULT_NAME

    companion object {
        /**
         * Shown whenever displayName is null, empty or only whitespace.
         */
        const val DEFAULT_NAME = "Músico"
        const val MAX_NAME_LENGTH = 40
    }
}
