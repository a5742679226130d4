package dev.selvadex.timing.timeline

import dev.selvadex.domain.identity.EventItemId
import dev.selvadex.domain.music.Key
import dev.selvadex.domain.music.KeyOrigin
import dev.selvadex.domain.music.TargetRef
import dev.selvadex.domain.music.Tempo
import dev.selvadex.domain.music.TempoOrigin

/**
 * The internal constructor means only this module (TimelineBuilder) creates instances. mtuLength
 * takes the last occurrence's end, so occurrences must end in order; an empty list yields null.
 */
data class TimelineElement internal constructor(
    val itemIndex: Int,
    val itemId: EventItemId,
    val target: TargetRef,
    val title: String,
    val occurrences: List<Occurrence>,
    val effectiveTempo: Tempo,
    val key: Key,
    val tempoOrigin: TempoOrigin,
    val keyOrigin: KeyOrigin,
) {
    /** Longitud en MTU: el fin de la última ocurrencia; null si no se conoce. */
    val mtuLength: Int? get() = occurrences.lastOrNull()?.endOffset

    /** Verdadero si ninguna ocurrencia queda abierta. */
    val isFullyDeterministic: Boolean get() = occurrences.none(Occurrence::isOpen)
}
