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

/**
 * Precedencia de scope: mas especifico gana.
 * DIRECTOR > OCCURRENCE > SECTION > SONG_DEFAULT > MEDLEY_TRANSITION.
 */
fun CueScope.precedence(): Int = when (this) {
    // A lower value wins in resolveWinningCue. Keep values distinct, because equal values fall
    // back to input order.
    CueScope.DIRECTOR -> 0
    CueScope.OCCURRENCE -> 1
    CueScope.SECTION -> 2
    CueScope.SONG_DEFAULT -> 3
    CueScope.MEDLEY_TRANSITION -> 4
}

/**
 * Resuelve el Cue ganador entre candidatos por scope: mas especifico gana
 * y solo se devuelve uno. A igual precedencia gana el primero en orden de
 * entrada. Devuelve null si no hay candidatos.
 */
fun resolveWinningCue(candidates: List<Cue>): Cue? =
    candidates.withIndex().minWithOrNull(
        compareBy({ it.value.scope.precedence() }, { it.index }),
    )?.value
