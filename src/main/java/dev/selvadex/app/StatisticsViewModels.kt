/*
 * Supplies the factory for StatisticsViewModel, handing it container.statistics, the same object
 * the event rehearsal's ExecutionRecorder receives.
 */
package dev.selvadex.app

import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import dev.selvadex.app.stats.StatisticsViewModel

/** Fábrica de StatisticsViewModel. */
internal object StatisticsViewModels {

    fun factory(container: AppContainer): ViewModelProvider.Factory =
        viewModelFactory {
            initializer { StatisticsViewModel(container.statistics) }
        }
}
