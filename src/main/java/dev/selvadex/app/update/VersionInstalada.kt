package dev.selvadex.app.update

/**
 * Cómo está instalada ESTA versión, para poder compararla con la del canal.
 *
 * @property appId identificador de la app instalada.
 * @property certificadoSha256 huella del certificado con el que se firmó lo
 *   INSTALADO.
 * @property apiDeAndroid nivel de API de Android.
 */
data class VersionInstalada(
    val appId: String,
    val versionCode: Int,
    val versionName: String,
    val certificadoSha256: String,
    val apiDeAndroid: Int,
) {
    /** La forma corta de leer la versión: nombre y código. */
    val etiqueta: String get() = "$versionName ($versionCode)"
}
