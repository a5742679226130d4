package dev.selvadex.application.live

/**
 * Un chord tal como arranca dentro del pulso vivo, con su desplazamiento
 * respecto del inicio del pulso.
 */
data class LiveChordStart(
    val cifrado: String,
    val mtuInMeasure: Int,
    val desplazamientoEnPulso: Int,
) {
    /**
     * True only when the chord starts exactly on the pulse, with zero offset.
     */
    val entraEnElPulso: Boolean get() = desplazamientoEnPulso == 0
}
