package dev.selvadex.app

import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory

import dev.selvadex.feature.library.LibraryViewModel

/**
 * Factory que conecta los VMs de `feature:library` a las dependencias del
 * contenedor (DI manual).
 */
public object LibraryViewModels {
    public fun factory(container: AppContainer): ViewModelProvider.Factory =
        viewModelFactory {
            // The whole container is passed; it implements LibraryDependencies.
            initializer { LibraryViewModel(container) }
        }
}
