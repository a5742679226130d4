package dev.selvadex.app.local

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import dev.selvadex.application.live.PrecuentaDeCompases
import dev.selvadex.application.local.HelpPreferences
import dev.selvadex.application.local.LocalUserPreferences
import dev.selvadex.application.port.PrecuentaPreferences
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/** Orquesta el usuario local y su preferencia de ayuda sobre los tres puertos. */
class LocalUserViewModel(
    private val prefs: LocalUserPreferences,
    private val help: HelpPreferences,
    private val precuenta: PrecuentaPreferences,
) : ViewModel() {

    /**
     * The three ports are read synchronously while the ViewModel is being built.
     */
    private val _state = MutableStateFlow(estadoInicial())
    val state: StateFlow<LocalUserUiState> = _state.asStateFlow()

    /** Estado de arranque leído de los tres puertos. */
    private fun estadoInicial(): LocalUserUiState =
        LocalUserUiState(
            user = prefs.localUser(),
            needsFirstLaunch = prefs.needsFirstLaunch(),
            helpEnabled = help.isHelpEnabled(),
            compases = precuenta.compasesDePrecuenta(),
        )

    /** Guarda los compases de pre-cuenta del director (se recuerdan). */
    fun setCompasesDePrecuenta(valor: PrecuentaDeCompases) {
        precuenta.setCompasesDePrecuenta(valor)
        // The value is read back from the port instead of using valor, so the state reflects what
        // the port returns.
        _state.value = _state.value.copy(compases = precuenta.compasesDePrecuenta())
    }

    fun onNameChange(value: String) {
        _state.value = _state.value.copy(nameInput = value)
    }

    /** Cierra el diálogo de primera ejecución guardando el nombre dado. */
    fun finishFirstLaunch() {
        // nameInput is passed as typed; sanitizing happens in the port, and user is read back so
        // the state holds the stored name.
        prefs.setDisplayName(_state.value.nameInput)
        prefs.markFirstLaunchDone()
        _state.value = _state.value.copy(needsFirstLaunch = false, user = prefs.localUser())
    }

    /** Guarda el nombre tras editarlo desde los ajustes. */
    fun saveName(value: String) {
        prefs.setDisplayName(value)
        _state.value = _state.value.copy(user = prefs.localUser())
    }

    fun setHelpEnabled(enabled: Boolean) {
        help.setHelpEnabled(enabled)
        // helpEnabled is taken from the argument, not read back from the port.
        _state.value = _state.value.copy(helpEnabled = enabled)
    }

    /** Re-habilita la ayuda y avisa a cada feature para que limpie su estado. */
    fun resetHelp() {
        help.resetHelp()
        // helpReset stays true until consumeHelpReset is called, so an observer must call it after
        // clearing its state.
        _state.value = _state.value.copy(helpEnabled = true, helpReset = true)
    }

    /** Marca consumido el aviso del reinicio de ayuda. */
    fun consumeHelpReset() {
        _state.value = _state.value.copy(helpReset = false)
    }

    companion object {
        fun factory(
            prefs: LocalUserPreferences,
            help: HelpPreferences,
            precuenta: PrecuentaPreferences,
        ): ViewModelProvider.Factory = viewModelFactory {
            // Every ViewModel this factory creates shares the same port instances.
            initializer { LocalUserViewModel(prefs, help, precuenta) }
        }
    }
}
