/*
 * Wraps a string that construction requires to be non-blank and at most 128 characters long.
 */
package dev.selvadex.domain.identity

@JvmInline
value class SectionId(val value: String) {
    init {
        requireIdentity(value, "SectionId")
    }
}
