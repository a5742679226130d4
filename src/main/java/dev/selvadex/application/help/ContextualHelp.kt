package dev.selvadex.application.help

import dev.selvadex.application.local.HelpPreferences

/**
 * Los hints contextuales de Oby.
 *
 * Aquí se decide qué texto tiene cada hint y cuáles se muestran. Los hints
 * cerrados se leen de HelpPreferences.
 */
object ContextualHelp {

    /** El texto de cada hint. */
    private val TEXTOS: Map<String, String> = mapOf(
        ObyHintIds.SONGS_STRUCTURE to
            "La tira de colores de cada fila son las secciones de la canción, en orden. " +
            "Un color por tipo: se ve de un vistazo cómo está montada.",
        ObyHintIds.MEDLEYS_CHAIN to
            "Un popurrí encadena trozos de tus canciones y se toca de una vez. " +
            "Los eslabones de la fila son lo que suena, en orden.",
        ObyHintIds.EVENTS_PLAY to
            "Desde aquí se toca: el ▶ de una fila entra en Live con ese repertorio, " +
            "sin abrirlo ni editarlo.",
        ObyHintIds.MEDLEY_REFERENCES to
            "Este popurrí usa las secciones de tus canciones tal como están. " +
            "Si editas una canción, cambiará también lo que suena aquí.",
        ObyHintIds.LIVE_LOCAL_ONLY to
            "El tempo y las guías de aquí son de esta ejecución y de este dispositivo. " +
            "Tu repertorio no se modifica.",
        ObyHintIds.SESSION_LOCAL_FREEDOM to
            "Puedes mirar otra parte mientras tocas: cuando el director cambie de tema, " +
            "volverás a donde está la música.",
    )

    /** El hint de un id, o null si no es uno de los nuestros. */
    fun hint(id: String): HelpHint? =
        TEXTOS[id]?.let { HelpHint(id, it) }

    /** Todos los hints definidos, en el orden de [ObyHintIds.TODOS]. */
    fun all(): List<HelpHint> = ObyHintIds.TODOS.mapNotNull { hint(it) }

    /**
     * Si se dibuja un hint. La ayuda debe estar encendida, el hint no descartado
     * y el id debe tener texto.
     */
    fun isVisible(id: String, helpEnabled: Boolean, dismissed: Set<String>): Boolean =
        helpEnabled && id !in dismissed && id in TEXTOS

    /** Qué hints ha cerrado este usuario, leído de sus preferencias. */
    fun dismissedIn(help: HelpPreferences): Set<String> = help.dismissedHints()
}
