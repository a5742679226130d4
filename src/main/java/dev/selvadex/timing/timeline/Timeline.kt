package dev.selvadex.timing.timeline

/**
 * La lista de ejecución: los elementos de nivel superior, cada uno con sus occurrences.
 */
data class Timeline(val elements: List<TimelineElement>) {

    /** Cantidad de items de nivel superior. */
    val elementCount: Int get() = elements.size

    /** Cantidad total de occurrences en todos los elementos. */
    val occurrenceCount: Int get() = elements.sumOf { it.occurrences.size }

    /** `true` si hay algo que ejecutar. */
    val isExecutable: Boolean get() = elements.isNotEmpty()

    /** El elemento de nivel superior [itemIndex]. Lanza si el índice está fuera de rango. */
    fun elementAt(itemIndex: Int): TimelineElement {
        // Throws IllegalArgumentException outside 0 until elementCount; an empty Timeline accepts
        // no index.
        require(itemIndex in elements.indices) { "Indice de elemento fuera de rango: $itemIndex" }
        return elements[itemIndex]
    }

    /**
     * Huella estable para determinismo y debug: incluye el tempo efectivo de cada elemento y,
     * por occurrence, sección, índice, offset, `mtuLength` y cantidad de Cues.
     */
    fun fingerprint(): String = buildString {
        // Output follows list order, so reordering elements or occurrences changes the fingerprint
        // even when their content matches.
        for (element in elements) {
            append(element.itemIndex).append('|').append(element.effectiveTempo.bpm).append('|')
            for (occurrence in element.occurrences) {
                // Fields are separated by ',' and each occurrence ends with ';'; each element is
                // one line starting with itemIndex|tempo|.
                append(occurrence.sectionId.value).append(',')
                    .append(occurrence.index).append(',')
                    .append(occurrence.startOffset).append(',')
                    // Una occurrence abierta se marca con -1.
                    .append(occurrence.mtuLength ?: -1).append(',')
                    .append(occurrence.cues.size).append(';')
            }
            append('\n')
        }
    }
}
