package dev.selvadex.domain.music

/**
 * Estructura de compás: fórmula base y subdivisión.
 */
data class MeasureStructure(
    val timeSignature: TimeSignature = TimeSignature.COMMON,
    val subdivisions: Int = DEFAULT_SUBDIVISIONS,
    ) {
    /**
     * Zero subdivisions would make every measure 0 MTUs. Division still truncates: 5/16 with
     * subdivisions 1 gives 20 / 16 = 1.
     */
    init {
        require(subdivisions >= 1) { "subdivisions debe ser >= 1: $subdivisions" }
    }

    /**
     * Cantidad de MTUs que tiene un compás según [subdivisions] y [timeSignature].
     * Es la base de la grilla de tiempo del sistema.
     *
     * MTUs/compás = subdivisions × numerator × 4 / denominator (división entera)
     *
     * Ejemplos:
     * - 4/4 con subdivisions=3 → 12
     * - 6/8 con subdivisions=1 → 3
     * - 6/8 con subdivisions=3 → 9
     */
    val mtuPerMeasure: Int
        get() = subdivisions * timeSignature.numerator * 4 / timeSignature.denominator

    /** Cantidad de MTUs que tendría un compás si su fórmula fuera [signature]. */
    fun mtuPerMeasureFor(signature: TimeSignature): Int =
        subdivisions * signature.numerator * 4 / signature.denominator

    /**
     * paraFormula(6/8) picks subdivisions 2, so 2 × 6 × 4 / 8 = 6 MTUs per measure. 4/4 gets 1, so
     * 4.
     */
    companion object {
        /** Subdivisión inicial de una estructura recién creada. */
        const val DEFAULT_SUBDIVISIONS = 4

        /**
         * With 3 subdivisions a 4/4 measure holds 3 × 4 × 4 / 4 = 12 MTUs, three per quarter.
         */
        const val TRIPLET_SUBDIVISIONS = 3

        /**
         * Subdivisión según la figura del denominador: denominador / 4, con mínimo 1.
         * Por ejemplo 4 → 1, 8 → 2, 16 → 4, 2 → 1.
         */
        fun subdivisionesDeLaFigura(signature: TimeSignature): Int =
            (signature.denominator / 4).coerceAtLeast(1)

        /**
         * Estructura canónica para una fórmula, eligiendo la subdivisión según la
         * figura del denominador (ver [subdivisionesDeLaFigura]).
         */
        fun paraFormula(signature: TimeSignature): MeasureStructure =
            MeasureStructure(
                timeSignature = signature,
                subdivisions = subdivisionesDeLaFigura(signature),
            )
    }
}
