/*
 * Identifier string; a blank or longer-than-MAX_ID_LENGTH value throws IllegalArgumentException on
 * construction.
 */
package dev.selvadex.domain.identity

@JvmInline
value class SegmentId(val value: String) {
    init {
        requireIdentity(value, "SegmentId")
    }
}
