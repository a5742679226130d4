package dev.selvadex.application.repertoire

/** Cómo se ordena el repertorio en su lista. Ver [MedleyOrder]. */
enum class SongOrder {
    TITLE,
    KEY,
    TEMPO,
    ;

    companion object {
        /**
         * Fallback for a null or unrecognized stored value; names match ignoring case.
         */
        val DEFAULT: SongOrder = TITLE

        /** Lo ya guardado; `null` si no coincide con ninguna entrada. */
        fun fromStoredOrNull(text: String?): SongOrder? =
            entries.firstOrNull { it.name.equals(text, ignoreCase = true) }
    }
}
