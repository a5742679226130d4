/*
 * Stores the time of the last update check as a Long in a private SharedPreferences file, so it
 * survives restarts; reads give 0 until the first save.
 */
package dev.selvadex.app.update

import android.content.Context
import android.content.SharedPreferences

/** Guarda la última comprobación en unas preferencias privadas de la aplicación. **/
class MemoriaEnPreferencias(context: Context) : MemoriaDeComprobaciones {

    /**
     * Uses the application context so that a passed Activity is not kept alive by this object.
     */
    private val preferencias: SharedPreferences = context.applicationContext
        .getSharedPreferences(FICHERO, Context.MODE_PRIVATE)

    override fun ultimaComprobacionMs(): Long = preferencias.getLong(CLAVE, 0L)

    override fun guardarUltimaComprobacionMs(ms: Long) {
        // apply() writes to disk in the background, but the next read already sees the new value.
        preferencias.edit().putLong(CLAVE, ms).apply()
    }

    private companion object {
        const val FICHERO = "comprobaciones_de_actualizacion"
        const val CLAVE = "ultima_comprobacion_ms"
    }
}
