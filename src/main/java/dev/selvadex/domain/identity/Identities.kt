package dev.selvadex.domain.identity

/** Maximum length accepted for any opaque identifier. */
const val MAX_ID_LENGTH = 128

/**
 * Blank or over-length values throw IllegalArgumentException; length counts UTF-16 chars, not code
 * points.
 */
internal fun requireIdentity(value: String, type: String) {
    require(value.isNotBlank()) { "$type no puede estar vacio" }
    require(value.length <= MAX_ID_LENGTH) {
        "$type excede la longitud maxima ($MAX_ID_LENGTH): ${value.length}"
    }
}
