package dev.selvadex.network.protocol

/**
 * Repertorio transmitido como bloque versionado por hash: `payload` opaco acompañado de su
 * `contentHash` y de los `songIds` y `medleyIds` que contiene.
 */
data class WireRepertoire(
    val contentHash: String,
    val payload: String,
    val songIds: List<String> = emptyList(),
    val medleyIds: List<String> = emptyList()
) {
    /** Repertorio sin hash o sin contenido no es verificable ni utilizable. */
    fun validationError(): String? = when {
        // Only blankness is checked; the hash is never compared with the payload here. If both are
        // blank, the hash is reported.
        contentHash.isBlank() -> "repertorio sin hash"
        payload.isBlank() -> "repertorio sin contenido"
        else -> null
    }
}
