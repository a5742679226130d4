package dev.selvadex.application.repertoire

/** Cómo se ordena una fecha del calendario en su lista. Ver [MedleyOrder]. */
enum class EventOrder {
    /**
     * Stored by name, so renaming an entry loses saved choices.
     */
    TITLE,
    STATE,
    ;

    companion object {
        /**
         * Fallback when the stored text is null or matches no entry name.
         */
        val DEFAULT: EventOrder = TITLE

        /** Lo ya guardado; `null` si no coincide con ninguna entrada. */
        fun fromStoredOrNull(text: String?): EventOrder? =
            entries.firstOrNull { it.name.equals(text, ignoreCase = true) }
    }
}
