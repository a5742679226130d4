package dev.selvadex.application.live

import dev.selvadex.application.port.PrecuentaPreferences

/**
 * Prepara el conductor para una sesión: activa la precuenta y le aplica la cantidad de
 * compases de precuenta guardada en las preferencias.
 */
fun LiveConductor.configureForSession(prefs: PrecuentaPreferences) {
    // Always switched on here; only the measure count comes from preferences.
    preCountEnabled = true
    compasesDePrecuenta = prefs.compasesDePrecuenta()
}
