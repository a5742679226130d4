package dev.selvadex.domain.music

/**
 * Compas musical como `numerador/denominador` (por ejemplo, 4/4, 3/4, 6/8,
 * 5/4). El denominador es una potencia de dos; se valida en construccion y un
 * compas invalido no se puede representar.
 */
data class TimeSignature(val numerator: Int, val denominator: Int) {
    init {
        require(numerator >= 1) { "El numerador debe ser >= 1: $numerator" }
        require(denominator in VALID_DENOMINATORS) {
            "Denominador invalido: $denominator. Validos: $VALID_DENOMINATORS"
        }
    }

    override fun toString(): String = "$numerator/$denominator"

    companion object {
        /**
         * Only powers of two from 1 to 32 are accepted; a denominator such as 3 or 64 fails in
         * init.
         */
        val VALID_DENOMINATORS = setOf(1, 2, 4, 8, 16, 32)
        val COMMON = TimeSignature(4, 4)
    }
}
