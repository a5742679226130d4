/*
 * Supplies the factory for SessionViewModel. getSessionDependencies() is called inside the
 * initializer, so it runs only when the provider first creates the ViewModel.
 */
package dev.selvadex.app

import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import dev.selvadex.app.session.SessionViewModel

/** Fábrica de SessionViewModel. */
internal object SessionViewModels {

    fun factory(container: AppContainer): ViewModelProvider.Factory =
        viewModelFactory {
            initializer { SessionViewModel(container.getSessionDependencies()) }
        }
}
