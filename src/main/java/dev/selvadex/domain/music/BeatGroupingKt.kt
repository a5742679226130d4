@file:JvmName("BeatGroupingKt")

package dev.selvadex.domain.music

/*
 * En que punto de la agrupacion cae una posicion del compas.
 *
 * Las preguntas se responden por POSICION MTU, nunca por indice de subdivision.
 */

/** Pulso que contiene la posicion; falla si la posicion esta fuera del compas. */
fun BeatGrouping.pulsoDeLaPosicion(mtuInMeasure: Int): Int {
  // Stricter than pulseAt, which would clamp an out-of-range position to the first or last pulse.
  require(mtuInMeasure in 0 until mtuPerMeasure) {
    "Posicion fuera del compas: $mtuInMeasure (el compas tiene $mtuPerMeasure MTU)"
  }
  return pulseAt(mtuInMeasure)
}

/**
 * Cuantas unidades de click cae la posicion despues del inicio del pulso que la contiene (0 si cae
 * en el inicio del pulso); falla si la posicion esta fuera del compas.
 */
fun BeatGrouping.desplazamientoEnElPulso(mtuInMeasure: Int): Int {
  require(mtuInMeasure in 0 until mtuPerMeasure) {
    "Posicion fuera del compas: $mtuInMeasure (el compas tiene $mtuPerMeasure MTU)"
  }
  // Works in click units. Example, inexact compound with 2 units per MTU and 3-unit pulses: MTU 2
  // is unit 4, in pulse 1, offset 1.
  return unidadesDeClickPorMtu * mtuInMeasure - pulseAt(mtuInMeasure) * pulsoEnUnidades
}

/** true si la posicion es el inicio de un pulso. */
fun BeatGrouping.esInicioDePulso(mtuInMeasure: Int): Boolean =
  desplazamientoEnElPulso(mtuInMeasure) == 0

/**
 * El grouping del compas [measureIndex] dentro de la seccion, con la firma de ese compas y la
 * subdivision de la estructura.
 */
fun Section.groupingAt(measureIndex: Int): BeatGrouping {
  require(measureIndex >= 0) { "Indice de compas invalido: $measureIndex" }
  return BeatGrouping.of(timeSignatureAt(measureIndex), structure.subdivisions)
}

/**
 * Parte un offset de seccion en (compas local, offset dentro del compas); es la inversa de
 * [Section.measureStartMtu]. Sin duracion medida devuelve (0, offset); pasado el final se queda
 * al final del ultimo compas.
 */
fun Section.locatePosition(inSectionMtu: Int): SectionPosition {
  require(inSectionMtu >= 0) { "Offset de seccion negativo: $inSectionMtu" }
  // Without a measured duration, the whole offset counts as measure 0.
  val measured = this.duration as? Duration.Measured ?: return SectionPosition(0, inSectionMtu)
  var remaining = inSectionMtu
  for (i in 0 until measured.measureCount) {
    val size = mtuPerMeasureAt(i)
    // Strict less-than, so an offset exactly on a boundary belongs to the next measure.
    if (remaining < size) return SectionPosition(i, remaining)
    remaining -= size
  }
  // Past the end, the result is the end of the last measure, or measure 0 if there are no
  // measures.
  val last = (measured.measureCount - 1).coerceAtLeast(0)
  return SectionPosition(last, mtuPerMeasureAt(last))
}

/**
 * Offset en MTU del inicio del compas [measureIndex] desde el inicio de la seccion: suma los MTU
 * de los compases anteriores.
 */
fun Section.measureStartMtu(measureIndex: Int): Int {
  require(measureIndex >= 0) { "Indice de compas invalido: $measureIndex" }
  var start = 0
  // Linear in measureIndex, and measure 0 starts at 0.
  for (i in 0 until measureIndex) start += mtuPerMeasureAt(i)
  return start
}
