package dev.selvadex.app

import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import dev.selvadex.app.update.ComprobadorDeActualizaciones
import dev.selvadex.app.update.FuenteHttpsDeMetadatos
import dev.selvadex.app.update.MemoriaDeComprobaciones
import dev.selvadex.app.update.UpdateViewModel

/**
 * Fábrica de ViewModels de actualización. La identidad de ESTE paquete instalado la
 * aporta el contenedor; aquí sólo se ensamblan el ViewModel y sus colaboradores.
 */
object UpdateViewModels {
    /**
     * Factoría para el [UpdateViewModel] de actualizaciones. Si la identidad instalada no
     * pudo leerse, se arranca degradado (sin comprobador, leyenda "No disponible").
     *
     * Le inyecta también la [MemoriaDeComprobaciones] del contenedor.
     */
    fun factory(container: AppContainer): ViewModelProvider.Factory {
        return viewModelFactory {
            initializer {
                // Read once when the model is created. A null identity gives a model with no
                // checker, shown with the "No disponible" label instead of a version.
                val versionInstalada = container.versionInstalada
                UpdateViewModel(
                    comprobador = versionInstalada?.let {
                        // A checker exists only when the installed identity was read, because it
                        // is built with that identity.
                        ComprobadorDeActualizaciones(FuenteHttpsDeMetadatos(), it)
                    },
                    etiquetaInstalada = versionInstalada?.etiqueta ?: "No disponible",
                    memoria = container.memoriaDeComprobaciones,
                )
            }
        }
    }
}
