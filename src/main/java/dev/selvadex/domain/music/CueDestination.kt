package dev.selvadex.domain.music

import dev.selvadex.domain.identity.SectionId

/**
 * Destino de un Cue.
 */
sealed interface CueDestination {
    /** La siguiente frontera. */
    data object NextBoundary : CueDestination

    /** Hacia una seccion concreta. */
    data class BeforeSection(val sectionId: SectionId) : CueDestination

    /** Hacia la seccion con ese kind. */
    data class BeforeSectionKind(val kind: SectionKind) : CueDestination
}
