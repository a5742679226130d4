package dev.selvadex.application.session

/**
 * Todas las canciones y popurrís cuya forma no coincide con la del director, juntos.
 *
 * @property total `0` significa **concordancia**.
 */
internal data class ConflictoDeEstructura(
  val canciones: List<ConflictoDeCancion> = emptyList(),
  val popurris: List<ConflictoDePopurri> = emptyList(),
) {
  /**
   * True exactly when total is above zero. Both read the lists' current sizes.
   */
  val hay: Boolean get() = canciones.isNotEmpty() || popurris.isNotEmpty()
  val total: Int get() = canciones.size + popurris.size
}
