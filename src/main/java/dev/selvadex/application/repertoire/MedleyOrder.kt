package dev.selvadex.application.repertoire

/**
 * Cómo se ordena un medley en su vista.
 *
 * Las claves son las de [fromStoredOrNull]/[name]. Renombrar una la pierde.
 */
enum class MedleyOrder {
    /** Por título. */
    TITLE,

    /** Ejecutables primero, las incompletas al final. */
    STATE,
    ;

    companion object {
        /**
         * Fallback when the stored text is null or unknown; stored names match ignoring case.
         */
        val DEFAULT: MedleyOrder = TITLE

        /** Lo ya guardado; `null` si no coincide con ninguna entrada. */
        fun fromStoredOrNull(text: String?): MedleyOrder? =
            entries.firstOrNull { it.name.equals(text, ignoreCase = true) }
    }
}
