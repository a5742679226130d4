/*
 * Holds a non-negative exact fraction as a numerator and a positive denominator, and keeps that
 * pair as given until reduced() is called. Fractions built by of() are bounded by MAX_MAGNITUDE.
 * Multiplication and comparison cross-multiply through multiplyExact, which throws instead of
 * wrapping past Long. Equality and hashCode work on the value, so 2/4 and 1/2 compare equal and
 * hash alike.
 */
package dev.selvadex.timing.rational

/**
 * Fracción exacta no negativa.
 *
 * Invariantes: `denominator > 0` y `numerator >= 0`. Los productos que
 * desbordan `Long` lanzan [IllegalArgumentException].
 */
class Rational private constructor(
    val numerator: Long,
    val denominator: Long,
) : Comparable<Rational> {

    init {
        require(denominator > 0L) { "El denominador debe ser > 0: $denominator" }
        require(numerator >= 0L) { "Rational no admite valores negativos: $numerator" }
    }

    val isInteger: Boolean get() = denominator == 1L

    val isZero: Boolean get() = numerator == 0L

    fun floor(): Long = numerator / denominator

    /**
     * Adding denominator - 1 before integer division rounds any remainder up: 7/2 gives (7 + 1) /
     * 2 = 4, while 6/2 stays 3.
     */
    fun ceil(): Long = (numerator + denominator - 1L) / denominator

    fun toDouble(): Double = numerator.toDouble() / denominator.toDouble()

    fun reduced(): Rational {
        val g = gcd(numerator, denominator)
        // A divisor of 1 means the fraction is already in lowest terms, so the same instance is
        // returned; 6/4 has g = 2 and becomes 3/2.
        if (g <= 1L) return this
        return of(numerator / g, denominator / g)
    }

    /**
     * Computes ceil(factor × value) as a whole number without building a Rational: factor 10 on
     * 1/3 gives scaled 10, then (10 + 2) / 3 = 4.
     */
    fun ceilScaledBy(factor: Long): Long {
        require(factor >= 0L) { "Factor negativo no soportado: $factor" }
        val scaled = multiplyExact(factor, numerator)
        return (scaled + denominator - 1L) / denominator
    }

    /**
     * Divides by scaling only the denominator and does not reduce: 3/4 divided by 2 becomes 3/8.
     */
    fun divInt(divisor: Long): Rational {
        require(divisor > 0L) { "Divisor debe ser > 0: $divisor" }
        return of(numerator, multiplyExact(denominator, divisor))
    }

    /** Multiplica este racional por un entero no negativo. */
    fun timesInt(factor: Long): Rational {
        require(factor >= 0L) { "Factor negativo no soportado: $factor" }
        return of(multiplyExact(numerator, factor), denominator)
    }

    /**
     * Compares a/b with c/d as a×d against c×b, which keeps the order because both denominators
     * are positive.
     */
    override fun compareTo(other: Rational): Int {
        val left = multiplyExact(numerator, other.denominator)
        val right = multiplyExact(other.numerator, denominator)
        return left.compareTo(right)
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is Rational) return false
        return multiplyExact(numerator, other.denominator) == multiplyExact(other.numerator, denominator)
    }

    /**
     * Hashes the lowest-terms pair, so values that equals() accepts as equal, such as 2/4 and 1/2,
     * give the same hash code.
     */
    override fun hashCode(): Int {
        val g = gcd(numerator, denominator)
        return (numerator / g).hashCode() * 31 + (denominator / g).hashCode()
    }

    override fun toString(): String =
        if (isInteger) numerator.toString() else "$numerator/$denominator"

    companion object {
        /** Valor máximo admitido para numerador y denominador. */
        const val MAX_MAGNITUDE = 3_600_000_000_000_000L

        val ZERO = Rational(0L, 1L)
        val ONE = Rational(1L, 1L)

        fun of(numerator: Long, denominator: Long = 1L): Rational {
            require(denominator != 0L) { "Denominador cero" }
            require(numerator >= 0L) { "Numerador negativo no soportado: $numerator" }
            require(denominator > 0L) { "Denominador negativo no soportado: $denominator" }
            require(numerator <= MAX_MAGNITUDE) { "Numerador fuera de rango: $numerator" }
            require(denominator <= MAX_MAGNITUDE) { "Denominador fuera de rango: $denominator" }
            return Rational(numerator, denominator)
        }

        fun ofInt(value: Long): Rational {
            require(value >= 0L) { "Valor negativo no soportado: $value" }
            return Rational(value, 1L)
        }

        private fun multiplyExact(a: Long, b: Long): Long {
            if (a == 0L || b == 0L) return 0L
            // Tests the bound before multiplying, so a product past Long.MAX_VALUE throws instead
            // of wrapping.
            require(a <= Long.MAX_VALUE / b) { "Desbordamiento en producto racional: $a * $b" }
            return a * b
        }

        private fun gcd(a: Long, b: Long): Long {
            var x = a
            var y = b
            while (y != 0L) {
                val t = x % y
                x = y
                y = t
            }
            // Returns 1 instead of 0 only when both inputs are zero, so that dividing by the
            // result stays defined.
            return if (x == 0L) 1L else x
        }
    }
}
