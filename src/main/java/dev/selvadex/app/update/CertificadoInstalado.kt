package dev.selvadex.app.update

import android.content.Context
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.os.Build
import java.security.MessageDigest

/**
 * Lee la identidad de ESTE paquete instalado (id, código, etiqueta y huella SHA-256 del certificado
 * con el que se firmó). Devuelve null si el paquete no puede leerse o no trae ninguna firma
 * reconocible; el llamador entonces NO comprueba actualizaciones.
 */
fun versionInstaladaDeEstePaquete(context: Context): VersionInstalada? {
    val gestor = context.packageManager
    val paquete = context.packageName
    return try {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            val info = gestor.getPackageInfo(paquete, PackageManager.GET_SIGNING_CERTIFICATES)
            // Only the first signer is hashed. No signer makes the whole identity null.
            val firma = info.signingInfo?.apkContentsSigners?.firstOrNull() ?: return null
            // toInt() keeps the low 32 bits of longVersionCode, the same Int type the pre-API 28
            // branch reads.
            VersionInstalada(
                appId = paquete,
                versionCode = info.longVersionCode.toInt(),
                versionName = info.versionName ?: "",
                certificadoSha256 = huellaDelCertificado(firma),
                apiDeAndroid = Build.VERSION.SDK_INT,
            )
        } else {
            // Below API 28 only the deprecated signatures field is available.
            @Suppress("DEPRECATION")
            val info = gestor.getPackageInfo(paquete, PackageManager.GET_SIGNATURES)
            @Suppress("DEPRECATION")
            val firma = info.signatures?.firstOrNull() ?: return null
            VersionInstalada(
                appId = paquete,
                versionCode = info.versionCode,
                versionName = info.versionName ?: "",
                certificadoSha256 = huellaDelCertificado(firma),
                apiDeAndroid = Build.VERSION.SDK_INT,
            )
        }
    } catch (_: Exception) {
        // Any exception gives null, so the app starts without update checks instead of failing.
        null // paquete no encontrado o certificados no legibles
    }
}

/**
 * Lowercase hex with two digits per byte. Adding 0x100 and dropping the first character keeps
 * leading zeros: 0x0A → "10a" → "0a". 32 digest bytes give 64 characters.
 */
private fun huellaDelCertificado(firma: Signature): String =
    MessageDigest.getInstance("SHA-256").digest(firma.toByteArray()).joinToString("") {
        ((it.toInt() and 0xFF) + 0x100).toString(16).substring(1)
    }
