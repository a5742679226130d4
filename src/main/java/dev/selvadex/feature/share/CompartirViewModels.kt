/*
 * Supplies a ViewModelProvider.Factory that builds each requested ViewModel as a
 * CompartirViewModel from the dependencies passed in.
 */
package dev.selvadex.feature.share

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

/**
 * Fábrica para [CompartirViewModel], con sus dependencias inyectadas a mano.
 */
object CompartirViewModels {
    fun factory(deps: DependenciasDeCompartir): ViewModelProvider.Factory =
        object : ViewModelProvider.Factory {
            // modelClass is never checked; the single instance is cast to T.
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>): T = CompartirViewModel(deps) as T
        }
}
