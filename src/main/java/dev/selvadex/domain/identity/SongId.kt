/*
 * String identifier; construction rejects blank values and values over 128 characters.
 */
package dev.selvadex.domain.identity

@JvmInline
value class SongId(val value: String) {
    init {
        requireIdentity(value, "SongId")
    }
}
