/*
 * Provides the factory for LocalUserViewModel, built from the container's local, help and
 * precuenta preferences. The ViewModel is constructed only when the provider first requests it.
 */
package dev.selvadex.app

import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import dev.selvadex.app.local.LocalUserViewModel

/** Fábrica de LocalUserViewModel. */
internal object LocalUserViewModels {

    fun factory(container: AppContainer): ViewModelProvider.Factory =
        viewModelFactory {
            initializer {
                LocalUserViewModel(
                    prefs = container.localPreferences,
                    help = container.helpPreferences,
                    precuenta = container.precuentaPreferences,
                )
            }
        }
}
