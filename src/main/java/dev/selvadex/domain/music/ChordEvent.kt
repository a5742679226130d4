package dev.selvadex.domain.music

/**
 * El acorde que suena a partir de una posición dentro de un compás.
 *
 * El compás se resuelve por [measureIndex] y la posición por [mtuInMeasure]
 * (offset dentro del compás).
 */
data class ChordEvent(
  val measureIndex: Int,
  val mtuInMeasure: Int,
  /** Lectura en texto, p. ej. "F", "C#m7", "Bb7". */
  val symbol: String,
  /**
   * Nota del bajo para el acorde con barra, p. ej. "F#" en el acorde "D/F#".
   * Nulo = acorde sin bajo aparte.
   */
  val bassNote: String? = null,
  /** Etiqueta libre y opcional ("estrofa", "coro 2"). */
  val label: String? = null,
) {
  /**
   * Only lower bounds are checked. Whether mtuInMeasure fits inside its measure is not known here.
   */
  init {
    require(measureIndex >= 0) { "measureIndex invalido: $measureIndex" }
    require(mtuInMeasure >= 0) { "mtuInMeasure invalido: $mtuInMeasure" }
    // isNotBlank also rejects symbols made only of whitespace.
    require(symbol.isNotBlank()) { "El simbolo del acorde no puede estar vacio" }
  }
}
