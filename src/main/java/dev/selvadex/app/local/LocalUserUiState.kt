package dev.selvadex.app.local

import dev.selvadex.application.live.PrecuentaDeCompases
import dev.selvadex.application.local.LocalUser

/**
 * Estado del usuario local que leen el primer arranque y los ajustes: el nombre guardado y el
 * que se está escribiendo, la primera ejecución, la ayuda y la precuenta.
 */
data class LocalUserUiState(
    /** El usuario tal como está guardado. */
    val user: LocalUser,
    /** Si todavía falta el primer arranque. */
    val needsFirstLaunch: Boolean,
    /** Si los avisos de ayuda están encendidos. */
    val helpEnabled: Boolean,
    /** Los compases de la precuenta. */
    val compases: PrecuentaDeCompases,
    /** El nombre que se está escribiendo; empieza por el guardado. */
    val nameInput: String = user.displayName.orEmpty(),
    /** La ayuda se acaba de reiniciar y falta confirmarlo en pantalla. */
    val helpReset: Boolean = false,
)
