package dev.selvadex.audio

/**
 * Constancia de un trozo de audio escrito por el motor: destino, origen y
 * cantidad de muestras. Transporte puro.
 */
internal data class TrozoEscrito(
    val muestraDestino: Int,
    val muestraFuente: Int,
    val cuantas: Int,
)
