package dev.selvadex.domain.music

import dev.selvadex.domain.identity.SegmentId

/**
 * Segment une una fuente con reglas de ejecución.
 *
 * SourceRef apunta a la música; Segment dice cómo se ejecuta.
 */
data class Segment(
    val id: SegmentId,
    val source: SourceRef,
    val repeat: RepeatSpec = RepeatSpec.NONE,
    val transition: Transition = Transition.Direct,
    val tempoOverride: Tempo? = null,
    val keyOverride: Key? = null,
)
