package dev.selvadex.network.protocol

/**
 * Epoca y enlace del snapshot con la sesion y el repertorio activos.
 */
data class WireSessionContext(
    val sessionId: String,
    val eventId: String,
    val epoch: Long,
    val repertoireHash: String,
) {
    /** Null si es coherente; campos vacios o epoca negativa no lo son. */
    fun validationError(): String? = when {
        // Checks run in this order and only the first failure is reported, so a context with
        // several bad fields names only the earliest.
        sessionId.isBlank() -> "sessionId vacio"
        eventId.isBlank() -> "eventId vacio"
        epoch < 0 -> "epoch negativa ($epoch)"
        repertoireHash.isBlank() -> "repertoireHash vacio"
        else -> null
    }

    /**
     * Null si el contexto sirve para una solicitud de union.
     *
     * A diferencia de [validationError], NO exige [eventId] ni [repertoireHash]
     * no vacios, siempre que ambos esten presentes o ambos vacios.
     */
    fun joinRequestValidationError(): String? = when {
        sessionId.isBlank() -> "sessionId vacio"
        epoch < 0 -> "epoch negativa ($epoch)"
        // True only when exactly one is blank: ("", "h") gives "eventId vacio"; ("", "") passes.
        eventId.isBlank() != repertoireHash.isBlank() ->
            // id y hash van juntos o ambos vacios: uno sin el otro no es valido.
            if (eventId.isBlank()) "eventId vacio" else "repertoireHash vacio"
        else -> null
    }
}
