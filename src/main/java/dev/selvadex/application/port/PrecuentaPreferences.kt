package dev.selvadex.application.port

import dev.selvadex.application.live.PrecuentaDeCompases

/**
 * Preferencia durable de dispositivo (port de aplicación): los compases de precuenta.
 */
interface PrecuentaPreferences {
    fun compasesDePrecuenta(): PrecuentaDeCompases

    /**
     * Stored durably per device, so later reads return this value.
     */
    fun setCompasesDePrecuenta(valor: PrecuentaDeCompases)
}
