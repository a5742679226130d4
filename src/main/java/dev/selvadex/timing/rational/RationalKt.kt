@file:JvmName("RationalKt")

package dev.selvadex.timing.rational

import dev.selvadex.domain.music.TempoUnit

/** Unidades Q por minuto. */
const val Q_BASE = 3_600_000_000_000_000L

/** Nanosegundos por segundo. */
const val NANOS_PER_SECOND = 1_000_000_000L

/** Segundos por minuto. */
const val SECONDS_PER_MINUTE = 60L

/** Unidades Q por nanosegundo. */
const val Q_PER_NANO = 60_000L

/**
 * Q por MTU para [tempoBpm] y [subdivisions], con la negra como unidad de tempo.
 */
fun qPerMtu(tempoBpm: Int, subdivisions: Int): Rational =
    qPerMtu(tempoBpm, subdivisions, TempoUnit.QUARTER)

/**
 * Q por MTU para [tempoBpm], [subdivisions] y [tempoUnit], reducido por GCD.
 *
 * Formula: `qPerMTU = (quartersDen × Q_BASE) / (subdivisions × tempo × quartersNum)`.
 * Para la negra equivale a `Q_BASE / (subdivisions × tempo)`.
 */
fun qPerMtu(tempoBpm: Int, subdivisions: Int, tempoUnit: TempoUnit): Rational {
    // All four terms must be at least 1 so the denominator is never zero.
    require(subdivisions >= 1) { "subdivisions debe ser >= 1: $subdivisions" }
    require(tempoBpm >= 1) { "tempo debe ser >= 1: $tempoBpm" }
    require(tempoUnit.quartersNum >= 1) { "quartersNum debe ser >= 1: ${tempoUnit.quartersNum}" }
    require(tempoUnit.quartersDen >= 1) { "quartersDen debe ser >= 1: ${tempoUnit.quartersDen}" }
    // Example: tempo 120 and 4 subdivisions give 3.6e15 / 480 = 7.5e12 per MTU.
    if (tempoUnit.isQuarter) {
        return Rational.of(
            Q_BASE,
            subdivisions.toLong() * tempoBpm.toLong()
        ).reduced()
    }
    // NUMERADOR = quartersDen × Q_BASE, DENOMINADOR = subdivisions × tempo × quartersNum
    // Se reduce por GCD antes de construir el Rational, que limita el rango de ambos términos.
    val numerator = tempoUnit.quartersDen.toLong() * Q_BASE
    val denominator = subdivisions.toLong() * tempoBpm.toLong() * tempoUnit.quartersNum.toLong()
    // gcdOf returns 0 only when both inputs are zero, and this guard keeps the division defined.
    val g = gcdOf(numerator, denominator).coerceAtLeast(1L)
    // Reducing first lets a numerator above MAX_MAGNITUDE fit. Example: quartersDen 2, quartersNum
    // 1, tempo 120 and 1 subdivision give 7.2e18 / 120, which reduces to 6e16 / 1.
    return Rational.of(numerator / g, denominator / g).reduced()
}

private fun gcdOf(a: Long, b: Long): Long {
    var x = kotlin.math.abs(a)
    var y = kotlin.math.abs(b)
    while (y != 0L) {
        val t = x % y
        x = y
        y = t
    }
    return x
}
