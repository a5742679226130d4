package dev.selvadex.feature.events

import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import dev.selvadex.domain.identity.EventId

/**
 * Fábricas de los ViewModels del dominio Evento. El editor se crea con su id.
 */
object EventViewModels {
    /**
     * Each call builds a factory for one concert. The raw string id is wrapped in `EventId` only
     * when the ViewModel is created.
     */
    fun editor(deps: EventDependencies, eventId: String): ViewModelProvider.Factory = viewModelFactory {
        initializer { EventEditorViewModel(deps, EventId(eventId)) }
    }
}
