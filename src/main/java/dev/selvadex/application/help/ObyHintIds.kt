package dev.selvadex.application.help

/**
 * Los ids de los hints contextuales.
 */
object ObyHintIds {

    /** Tira de colores de una canción: sus secciones en orden. */
    const val SONGS_STRUCTURE = "songs.structure"

    /** Tira de eslabones de un popurrí: sus trozos en orden. */
    const val MEDLEYS_CHAIN = "medleys.chain"

    /** El ▶ de una fila de evento entra en Live con ese repertorio. */
    const val EVENTS_PLAY = "events.play"

    /** Popurrí que usa secciones existentes: si cambian ellas, cambia también él. */
    const val MEDLEY_REFERENCES = "medley.references"

    /** En Live, el tempo y las guías son de esta ejecución y de este dispositivo. */
    const val LIVE_LOCAL_ONLY = "live.localOnly"

    /** En la sesión se puede mirar otra parte mientras se toca. */
    const val SESSION_LOCAL_FREEDOM = "session.localFreedom"

    /**
     * This order drives ContextualHelp.all(). An id with text but missing here never appears
     * there, and an id listed here without text is skipped.
     */
    val TODOS: List<String> = listOf(
        SONGS_STRUCTURE,
        MEDLEYS_CHAIN,
        EVENTS_PLAY,
        MEDLEY_REFERENCES,
        LIVE_LOCAL_ONLY,
        SESSION_LOCAL_FREEDOM,
    )
}
