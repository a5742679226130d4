package dev.selvadex.application.live

/** El chord a mostrar en la grilla. */
data class LiveChord(
    val symbol: String,       // cifrado tal como se escribió
    val label: String?,
    val bassNote: String?,
    val measureIndex: Int,
    val mtuInMeasure: Int,
    val isPast: Boolean,
    val isCurrent: Boolean,
    val isInNextSection: Boolean = false,
) {
    /**
     * With a bass note this gives slash notation, e.g. "C" over "E" shows "C/E".
     */
    val display: String get() = if (bassNote != null) "$symbol/$bassNote" else symbol
}
