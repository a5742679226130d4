package dev.selvadex.app.update

/** Lo publicado. **/
data class Publicacion(
    val versionCode: Int,
    val versionName: String,
    val enlaceDeDescarga: String,
    val sha256DelApk: String,
    val bytesDelApk: Long,
    val minSdk: Int?,
)
