package dev.selvadex.network.protocol

/**
 * Estado vivo de la ejecucion: pieza, seccion, compas y tempo actuales.
 *
 * [playback] va como string y se valida con [WirePlaybackState.parse].
 */
data class WireSnapshot(
    val eventId: String,
    val eventTitle: String,
    val itemIndex: Int,
    val occurrenceIndex: Int,
    val sectionId: String?,
    val measureIndex: Int,
    val mtuInMeasure: Int,
    val tempoBpm: Int,
    val playback: String,
    val isFinished: Boolean,
) {
    /** Null si es coherente; si no, describe el primer campo invalido. */
    fun validationError(): String? = when {
        // Only the first failing field is reported. sectionId may be null and eventTitle blank
        // without failing.
        eventId.isBlank() -> "eventId vacio"
        itemIndex < 0 -> "itemIndex negativo ($itemIndex)"
        occurrenceIndex < 0 -> "occurrenceIndex negativo ($occurrenceIndex)"
        measureIndex < 0 -> "measureIndex negativo ($measureIndex)"
        mtuInMeasure < 0 -> "mtuInMeasure negativo ($mtuInMeasure)"
        // Unlike the index fields, zero is rejected here: tempo must be at least 1.
        tempoBpm <= 0 -> "tempoBpm no positivo ($tempoBpm)"
        WirePlaybackState.parse(playback) == null -> "playback desconocido ($playback)"
        else -> null
    }

    fun isCoherent(): Boolean = validationError() == null
}
