package dev.selvadex.app.session

/**
 * Private to this file, so no code outside it can reference these values.
 */
private enum class Peticion { ANUNCIAR, CORTAR, TERMINAR, DETENER, SALIR }
