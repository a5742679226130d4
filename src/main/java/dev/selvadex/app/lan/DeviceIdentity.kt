package dev.selvadex.app.lan

import android.content.Context
import android.os.Build
import dev.selvadex.domain.identity.DeviceId
import java.util.UUID

/** Preferencias y clave con el id aleatorio persistente del dispositivo. */
private const val PREFS = "oby-lan"
private const val KEY_DEVICE_ID = "device-id"

/**
 * Identificador aleatorio del dispositivo, persistente y local. Se genera una
 * sola vez (un UUID truncado) y se reutiliza en cada arranque para que el
 * dispositivo mantenga la misma identidad en la red sin revelar datos del
 * hardware. Si lo guardado no es un [DeviceId] válido, se regenera.
 */
fun loadOrCreateDeviceId(context: Context): String {
    val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    val guardado = prefs.getString(KEY_DEVICE_ID, null)
    // A blank or unparseable stored value falls through and is overwritten by a fresh id, so a bad
    // entry is replaced on the next call.
    if (!guardado.isNullOrBlank() && runCatching { DeviceId(guardado) }.isSuccess) {
        return guardado
    }
    val nuevo = newDeviceId()
    prefs.edit().putString(KEY_DEVICE_ID, nuevo).apply()
    return nuevo
}

/** Los 8 primeros caracteres de un UUID aleatorio. */
private fun newDeviceId(): String =
    DeviceId(UUID.randomUUID().toString().take(8)).value

/**
 * Nombre legible del dispositivo para etiquetarlo en la red: el modelo y,
 * cuando no lo incluye, el fabricante delante. Es solo una etiqueta de
 * presentación.
 */
fun deviceLabel(): String {
    val maker = Build.MANUFACTURER.orEmpty()
    val model = Build.MODEL.orEmpty()
    if (model.isBlank()) return maker.ifBlank { "Dispositivo" }
    // Only the maker's first four letters are compared, ignoring case: maker "Maker" and model
    // "MAKER X1" give "MAKER X1", but model "X1" gives "Maker X1".
    return if (maker.isBlank() || model.lowercase().startsWith(maker.lowercase().take(4))) {
        model
    } else {
        "$maker $model"
    }
}
