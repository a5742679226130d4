package dev.selvadex.application.port

/**
 * Un acorde de apertura de la tonada. [symbol] es el nombre (`Em`), [bassNote] la nota del bajo si
 * hay slash-chord (`/Gb`), [measureIndex] el compás donde aparece.
 */
data class OpeningChord(val symbol: String, val bassNote: String?, val measureIndex: Int) {
    /** El acorde como se escribe: `Em`, o `Em/Gb` con bajo. */
    val display: String
        get() = if (bassNote != null) "$symbol/$bassNote" else symbol
}
