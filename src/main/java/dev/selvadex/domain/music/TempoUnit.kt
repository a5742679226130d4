package dev.selvadex.domain.music

/**
 * La figura unitaria de un tempo: cuántas negras vale, como la fracción
 * `quartersNum/quartersDen`. La negra es 1/1, la corchea 1/2, la blanca 2/1,
 * etc. En métrica COMPUESTA la figura la da [TimeSignature.tempoUnit].
 */
data class TempoUnit(val quartersNum: Int, val quartersDen: Int) {
    /**
     * Fractions are not reduced: 2/2 and 1/1 differ as data but both count as isQuarter.
     */
    init {
        // Both parts must be positive so a figure always has a nonzero length; 12/8 is a dotted
        // quarter, 1.5 quarters.
        require(quartersNum > 0) { "El numerador de la figura debe ser > 0: $quartersNum" }
        require(quartersDen > 0) { "El denominador de la figura debe ser > 0: $quartersDen" }
    }

    /** ¿Vale exactamente una negra? */
    val isQuarter: Boolean get() = quartersNum == quartersDen

    override fun toString(): String = "$quartersNum/$quartersDen negras"

    companion object {
        val QUARTER = TempoUnit(1, 1) // la negra
    }
}
