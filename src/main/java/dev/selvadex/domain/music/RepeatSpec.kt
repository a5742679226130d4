package dev.selvadex.domain.music

/**
 * Numero de veces que se visita una Section, entre 1 y [MAX_REPEAT_TIMES].
 */
data class RepeatSpec(
    val times: Int = 1,
) {
    init {
        // Zero or a negative count would visit the Section no times, so it is rejected at
        // construction.
        require(times >= 1) { "RepeatSpec.times debe ser >= 1: $times" }
        require(times <= MAX_REPEAT_TIMES) {
            "RepeatSpec.times excede el maximo ($MAX_REPEAT_TIMES): $times. " +
                "El limite existe para que una configuracion erronea no genere un Timeline infinito " +
                "(R7.12): es un error de VALIDACION, no un fallo en ejecucion."
        }
    }

    /**
     * NONE equals RepeatSpec(), since times defaults to 1.
     */
    companion object {
        /** Tope de repeticiones aceptado por el constructor. */
        const val MAX_REPEAT_TIMES: Int = 512

        /** Comportamiento sin repeticion, equivalente a visitar la Section una vez. */
        val NONE = RepeatSpec(times = 1)
    }
}
