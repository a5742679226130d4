package dev.selvadex.network.protocol

/**
 * Comando de transporte que se envia a los dispositivos de la sesion.
 *
 * VALIDACION: validationError / isCoherent detectan ordenes invalidas (tipo desconocido, BPM no positivo,
 * compas negativo, instante negativo).
 */
data class WireCommand(
    val kind: String,
    // Seccion destino para SEEK.
    val sectionId: String? = null,
    // Compas destino para SEEK.
    val measureIndex: Int = -1,
    // Nuevo tempo para SET_TEMPO
    val bpm: Int = 0,
    // Instante maestro en el que aplica la orden (nanosegundos); 0 significa ejecucion inmediata
    val atMasterNanos: Long = 0L
) {
    companion object {
        const val KIND_PLAY = "PLAY"
        const val KIND_PAUSE = "PAUSE"
        const val KIND_STOP = "STOP"
        const val KIND_SEEK = "SEEK"
        const val KIND_SET_TEMPO = "SET_TEMPO"
        const val KIND_NEXT_SECTION = "NEXT_SECTION"
        const val KIND_PREVIOUS_SECTION = "PREVIOUS_SECTION"
        const val KIND_NEXT_ITEM = "NEXT_ITEM"
        const val KIND_PREVIOUS_ITEM = "PREVIOUS_ITEM"

        val ALL_KINDS: List<String> = listOf(
            KIND_PLAY, KIND_PAUSE, KIND_STOP, KIND_SEEK,
            KIND_SET_TEMPO,
            KIND_NEXT_SECTION, KIND_PREVIOUS_SECTION,
            KIND_NEXT_ITEM, KIND_PREVIOUS_ITEM,
        )

        /**
         * Leaves atMasterNanos at 0, so the seek executes immediately; the factories do not
         * validate their arguments.
         */
        fun seek(sectionId: String, measureIndex: Int): WireCommand =
            WireCommand(kind = KIND_SEEK, sectionId = sectionId, measureIndex = measureIndex)

        /**
         * bpm is not checked here; setTempo(0) builds a command that validationError rejects.
         */
        fun setTempo(bpm: Int): WireCommand = WireCommand(kind = KIND_SET_TEMPO, bpm = bpm)
    }

    /**
     * Devuelve el motivo por el que la orden no es valida, o null si lo es.
     */
    fun validationError(): String? = when (kind) {
        KIND_PLAY, KIND_PAUSE, KIND_STOP,
        KIND_NEXT_SECTION, KIND_PREVIOUS_SECTION,
        KIND_NEXT_ITEM, KIND_PREVIOUS_ITEM -> if (atMasterNanos < 0) "instante negativo ($atMasterNanos)" else null
        // bpm is checked first, so a command wrong in both fields reports the tempo.
        KIND_SET_TEMPO -> when {
            bpm <= 0 -> "SET_TEMPO no positivo ($bpm)"
            atMasterNanos < 0 -> "instante negativo ($atMasterNanos)"
            else -> null
        }
        KIND_SEEK -> when {
            // Null, empty and whitespace-only section ids all fail.
            sectionId.isNullOrBlank() -> "SEEK sin seccion"
            // -1, the default, passes; only values below it are rejected.
            measureIndex < -1 -> "SEEK con compas negativo ($measureIndex)"
            atMasterNanos < 0 -> "instante negativo ($atMasterNanos)"
            else -> null
        }
        else -> "comando desconocido ($kind)"
    }

    val isCoherent: Boolean get() = validationError() == null

    /** ¿Es una ejecución programada (true) o bien "ejecuta ahora" (false).*/
    val hasScheduledInstant: Boolean get() = atMasterNanos > 0L
}
