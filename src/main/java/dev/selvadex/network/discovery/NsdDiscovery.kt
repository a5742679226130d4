package dev.selvadex.network.discovery

import android.util.Log

// Trazas de descubrimiento, reunidas bajo un tag fijo.
private const val TRAZA_DESCUBRIMIENTO = "LAN_DISCOVERY_TRACE"

/**
 * Messages are dropped unless INFO logging is enabled for this tag.
 */
internal fun traza(que: String) {
    // Solo traza si el tag tiene habilitado el nivel INFO.
    if (Log.isLoggable(TRAZA_DESCUBRIMIENTO, Log.INFO)) {
        Log.i(TRAZA_DESCUBRIMIENTO, que)
    }
}
