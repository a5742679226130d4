package dev.selvadex.domain.music

import dev.selvadex.domain.identity.CueId
import dev.selvadex.domain.identity.SectionId

/** Una cláusula: QUÉ mostrar, DÓNDE anclarlo, CUÁNTO anticipar. */
data class Cue(
    val id: CueId,
    val scope: CueScope,
    val destination: CueDestination,
    val condition: CueCondition,
    val output: CueOutput,
    val anticipation: CueAnticipation = CueAnticipation.DEFAULT,
    /**
     * Sección donde se declaró el Cue, o null.
     */
    val declaredInSectionId: SectionId? = null,
) {
    init {
        // A Cue with empty or whitespace-only visual text is rejected at construction.
        require(output.visualText.isNotBlank()) { "INVARIANTE DM-Cue1 violado" }
    }
}
