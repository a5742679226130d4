package dev.selvadex.application.live

import dev.selvadex.domain.music.TempoUnit
import dev.selvadex.timing.rational.Q_PER_NANO
import dev.selvadex.timing.rational.qPerMtu
import kotlin.math.abs
import kotlin.math.max

/**
 * Período exacto de una MTU para un tempo, como fracción de nanosegundos
 * REDUCIDA, en aritmética entera.
 *
 * La razón exacta por MTU se delega a [qPerMtu]; acá solo la convertimos a
 * fracción de ns y la reducimos por mcd para mantener el denominador bajo. La
 * parte entera se separa con división entera para no perder precisión.
 */
class PeriodoMtu private constructor(
    /** Numerador de la fracción reducida (nanosegundos por MTU). */
    private val num: Long,
    /** Denominador de la fracción reducida. */
    private val den: Long,
) {
    /** Offset en la rejilla (ns) para [delta] MTU. */
    fun nanos(delta: Int): Long {
        // Splitting delta into whole multiples of den plus a remainder avoids forming delta*num
        // directly. E.g. num=7, den=3, delta=5 gives 7 + 14/3 = 11 (exact 11.67), truncated.
        // Negative deltas mirror the positive result, so -5 gives -11.
        val d = delta.toLong()
        return if (d >= 0L) {
            (d / den) * num + (d % den) * num / den
        } else {
            -((-d / den) * num + (-d % den) * num / den)
        }
    }

    /** Período de una MTU en ns, como Double. */
    fun nanosDouble(): Double = num.toDouble() / den.toDouble()

    companion object {
        /**
         * Construye el período de UNA MTU para [bpm] con [subdivisiones] y
         * unidad de tempo [tempoUnit].
         */
        @JvmOverloads
        fun de(bpm: Int, subdivisiones: Int, tempoUnit: TempoUnit = TempoUnit.QUARTER): PeriodoMtu {
            val razonPorMtu = qPerMtu(bpm, subdivisiones, tempoUnit)
            val numSinReducir = razonPorMtu.numerator
            val denSinReducir = razonPorMtu.denominator * Q_PER_NANO
            // mcd(0, 0) returns 0, so the floor of 1 prevents a division by zero.
            val divisor = max(1L, mcd(numSinReducir, denSinReducir))
            return PeriodoMtu(num = numSinReducir / divisor, den = denSinReducir / divisor)
        }

        /** MCD euclídeo sobre los valores absolutos. */
        private fun mcd(a: Long, b: Long): Long {
            var x = abs(a)
            var y = abs(b)
            while (y != 0L) {
                val r = x % y
                x = y
                y = r
            }
            return x
        }
    }
}
