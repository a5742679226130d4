package dev.selvadex.network.protocol

/**
 * Payload con la informacion de la sesion: que evento, quien lo dirige,
 * cuantas piezas tiene y cuanto ocupa el repertorio.
 */
data class WireSessionInfo(
    val eventTitle: String,
    val directorName: String,
    val itemCount: Int,
    val repertoireBytes: Int,
) {
    /** Null si es coherente; si no, describe el primer campo invalido. */
    fun validationError(): String? = when {
        // directorName is never checked, and zero counts are accepted; only negatives fail.
        eventTitle.isBlank() -> "titulo del evento vacio"
        itemCount < 0 -> "itemCount negativo ($itemCount)"
        repertoireBytes < 0 -> "repertoireBytes negativo ($repertoireBytes)"
        else -> null
    }
}
