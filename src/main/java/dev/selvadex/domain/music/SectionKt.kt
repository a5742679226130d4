@file:JvmName("SectionKt")

package dev.selvadex.domain.music

/** Total de MTU cuando la longitud está determinada y calculable. */
fun Section.mtuLength(): Int? =
    when (val d = duration) {
        is Duration.Measured ->
            (0 until d.measureCount).sumOf { idx ->
                val ts = timeSignatureAt(idx)
                structure.mtuPerMeasureFor(ts)
            }
        is Duration.Open -> null
    }

/** Cuántos MTU tiene un compás específico de la sección (tras cambios de compás). */
fun Section.mtuPerMeasureAt(measureIndex: Int): Int {
    require(measureIndex >= 0) { "Indice de compas invalido: $measureIndex" }
    return structure.mtuPerMeasureFor(timeSignatureAt(measureIndex))
}

fun Section.timeSignatureAt(measureIndex: Int): TimeSignature {
    val d = duration
    if (d is Duration.Measured) {
        // The last matching change in list order wins: with changes at 4 and 8, measure 6 takes
        // the one at 4; measures before 4 keep structure.timeSignature.
        return d.changes
            .filter { measureIndex >= it.atMeasureIndex }
            .fold(structure.timeSignature) { _, change -> change.timeSignature }
    }
    return structure.timeSignature
}
