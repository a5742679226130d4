package dev.selvadex.domain.music

import dev.selvadex.domain.identity.EventItemId

/**
 * Item dentro de un plan de evento. Apunta a un nodo del catálogo mediante [target]
 * y guarda los overrides propios de este evento.
 */
data class EventItem(
    val id: EventItemId,
    val target: TargetRef,

    // Overrides específicos del evento.
    val displayName: String? = null,
    val notes: String? = null,
    val tempoOverride: Tempo? = null,
    val keyOverride: Key? = null,
)
