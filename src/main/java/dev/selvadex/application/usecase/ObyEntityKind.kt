package dev.selvadex.application.usecase

/** Tipos de entidad que el importador trata. */
enum class ObyEntityKind { SONG, MEDLEY, CONCERT;

    /**
     * Exhaustive when: adding a kind won't compile until it gets a label.
     */
    fun etiqueta(): String = when (this) {
        SONG -> "Canción"
        MEDLEY -> "Popurrí"
        CONCERT -> "Concierto"
    }
}
