/*
 * Wraps a string identifier; construction throws IllegalArgumentException if it is blank or over
 * 128 characters.
 */
package dev.selvadex.domain.identity

@JvmInline
value class CueId(val value: String) {
    init {
        requireIdentity(value, "CueId")
    }
}
