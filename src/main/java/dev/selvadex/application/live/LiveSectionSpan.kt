package dev.selvadex.application.live

/**
 * El tramo de una sección dentro del esquema en vivo.
 *
 * @property name Lo que se muestra en el encabezado.
 * @property measureCount `null` si no se sabe cuántos compases le tocan a la sección.
 */
public data class LiveSectionSpan(
  val name: String,
  val measureCount: Int?,
)
