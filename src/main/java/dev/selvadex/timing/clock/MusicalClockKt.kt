@file:JvmName("MusicalClockKt")

package dev.selvadex.timing.clock

import java.math.BigInteger

internal fun mulDiv(a: Long, b: Long, d: Long): Long {
    if (a == 0L || b == 0L) return 0L
    // When a*b fits in a Long the product is exact; otherwise BigInteger computes it and toLong
    // keeps the low 64 bits of the quotient.
    return if (a <= Long.MAX_VALUE / b) {
        a * b / d
    } else {
        BigInteger.valueOf(a).multiply(BigInteger.valueOf(b))
            .divide(BigInteger.valueOf(d))
            .toLong()
    }
}

internal fun mulDivCeil(a: Long, b: Long, d: Long): Long {
    if (a == 0L || b == 0L) return 0L
    // The bound leaves room to add d - 1 without overflow, so the cheap ceiling formula stays
    // exact.
    if (a <= (Long.MAX_VALUE - d) / b) {
        return (a * b + d - 1L) / d
    }
    val prod = BigInteger.valueOf(a).multiply(BigInteger.valueOf(b))
    val dd = BigInteger.valueOf(d)
    val q = prod.divide(dd)
    // Rounds up only when the division leaves a remainder.
    return if (prod.mod(dd).signum() == 0) q.toLong() else q.toLong() + 1L
}
