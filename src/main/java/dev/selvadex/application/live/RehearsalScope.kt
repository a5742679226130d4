package dev.selvadex.application.live

/**
 * Ámbito de repetición de un ensayo: una Sección concreta, o la Transición
 * entre dos Secciones.
 */
sealed interface RehearsalScope {
    data class Section(
        val sectionName: String,
        val occurrenceIndex: Int,
        override val startOffset: Int,
    ) : RehearsalScope

    data class Transition(
        val fromName: String,
        val toName: String,
        override val startOffset: Int,
    ) : RehearsalScope

    val startOffset: Int

    /**
     * Needs no else branch because the interface is sealed, so a new subtype will not compile
     * until it gets a label here.
     */
    val label: String
        get() = when (this) {
            is Section -> "Repitiendo: $sectionName"
            is Transition -> "Repitiendo la entrada: $fromName → $toName"
        }
}
