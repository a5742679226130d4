package dev.selvadex.application.local

/**
 * "Modo asistencia": la ayuda guiada se enciende y se apaga, y los 💡 descartados se
 * pueden volver a ver todos de un toque.
 */
interface HelpPreferences {
    fun isHelpEnabled(): Boolean
    fun setHelpEnabled(enabled: Boolean)

    /**
     * Hint ids are free-form strings; a dismissed id stays dismissed until resetHelp clears them
     * all.
     */
    fun isHintDismissed(hintId: String): Boolean
    fun dismissHint(hintId: String)

    /** Vuelve a activar la ayuda y a mostrar todos los 💡 descartados. */
    fun resetHelp()

    /** Ids de los 💡 descartados. */
    fun dismissedHints(): Set<String>
}
