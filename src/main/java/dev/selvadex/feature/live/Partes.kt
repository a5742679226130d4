package dev.selvadex.feature.live

/**
 * Las partes de un cifrado.
 *
 * @param bajo el bajo, o null si no lo hay.
 */
data class Partes(val raiz: String, val extension: String, val bajo: String?, val vacio: Boolean)
