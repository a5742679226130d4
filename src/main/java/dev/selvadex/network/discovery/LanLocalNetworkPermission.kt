package dev.selvadex.network.discovery

import android.content.Context
import android.os.Build

/**
 * Evidencia del permiso moderno de red local de Android: fijar el permiso
 * en el manifest NO basta — hay que leer su estado real para poder
 * explicar el fallo.
 */
object LanLocalNetworkPermission {

    /** Nombre exacto del permiso definido por la plataforma Android. */
    const val PERMISSION = "android.permission.ACCESS_LOCAL_NETWORK"

    data class Report(
        val apiLevel: Int,
        val isDeclared: Boolean,
        val isGranted: Boolean,
        val detail: String,
    )

    fun inspect(context: Context): Report {
        val apiLevel = Build.VERSION.SDK_INT
        /**
         * getPermissionInfo throws when the platform does not define the permission, so any
         * failure reads as not declared.
         */
        val declared = runCatching {
            context.packageManager.getPermissionInfo(PERMISSION, 0) != null
        }.getOrDefault(false)
        /**
         * A failed check counts as not granted.
         */
        val granted = runCatching {
            context.checkSelfPermission(PERMISSION) ==
                android.content.pm.PackageManager.PERMISSION_GRANTED
        }.getOrDefault(false)
        /**
         * Checked first, so a missing permission is never reported as merely not granted.
         */
        val detail = when {
            !declared ->
                "El permiso de red local no existe en esta version de Android (API $apiLevel)"
            granted -> "Permiso de red local declarado y concedido"
            else -> "Permiso de red local declarado y NO concedido"
        }
        return Report(
            apiLevel = apiLevel,
            isDeclared = declared,
            isGranted = granted,
            detail = detail,
        )
    }
}
