package dev.selvadex.app.session

/**
 * Internal to the module: the session screen in PantallaDeSesion.kt raises and confirms these.
 */
internal enum class Peticion { ANUNCIAR, CORTAR, TERMINAR, DETENER, SALIR }
