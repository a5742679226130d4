package dev.selvadex.application.port

/**
 * Preferencias locales de UI: tema, zoom y silencio de los cues. Cada plataforma lo implementa.
 */
interface UiPreferences {

    /** ¿Los cues están silenciados? */
    var cuesMuted: Boolean

    /** Tema elegido. [Theme.SYSTEM] delega en el tema del sistema. */
    var theme: Theme

    /** Factor de zoom de UI. */
    var zoomLevel: Float

    /** Tema elegido: oscuro, claro o el del sistema. */
    enum class Theme { DARK, LIGHT, SYSTEM }
}
