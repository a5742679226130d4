package dev.selvadex.feature.editor

/**
 * Un par de compás y posición del editor.
 */
internal data class Posicion(val compas: Int, val posicion: Int)
