package dev.selvadex.feature.events

import dev.selvadex.application.usecase.EventEditorGateway

/**
 * Dependencias de la feature Conciertos que consume la presentación.
 */
interface EventDependencies {
    /**
     * The editor uses this gateway for loading, reducing each UI event and saving.
     */
    val eventGateway: EventEditorGateway
}
