package dev.selvadex.domain.ports

import dev.selvadex.domain.identity.EventId
import dev.selvadex.domain.identity.MedleyId

/**
 * Referencias entrantes agrupadas por categoría.
 *
 * Es la respuesta a la pregunta: "¿quién referencia este nodo?",
 * separada en Medleys y Events.
 */
data class InboundReferences(
    val medleys: List<MedleyId> = emptyList(),
    val events: List<EventId> = emptyList(),
) {
    /** Indica si no hay referencias entrantes de ningún tipo. */
    fun isEmpty(): Boolean = medleys.isEmpty() && events.isEmpty()

    /** Indica si hay al menos una referencia entrante. */
    fun isNotEmpty(): Boolean = !isEmpty()

    /** Expone referencias como lista de cadenas en formato "tipo:id". */
    fun describe(): List<String> =
        medleys.map { "medley:${it.value}" } + events.map { "event:${it.value}" }
}
