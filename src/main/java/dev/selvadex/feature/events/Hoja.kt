package dev.selvadex.feature.events

import dev.selvadex.domain.identity.EventItemId

/**
 * Las hojas de la pantalla de un concierto; las de un tema llevan su `itemId`.
 */
internal sealed interface Hoja {
    /** Añadir un tema. */
    data object AnadirTema : Hoja

    /** Opciones de UN tema, por su `itemId`. */
    data class OpcionesDeTema(val itemId: EventItemId) : Hoja

    /** Editar el nombre visible de UN tema. */
    data class NombreVisible(val itemId: EventItemId) : Hoja

    /** Las notas de UN tema. */
    data class NotasDelTema(val itemId: EventItemId) : Hoja

    /** El tempo de UN tema. */
    data class TempoDelTema(val itemId: EventItemId) : Hoja
}
