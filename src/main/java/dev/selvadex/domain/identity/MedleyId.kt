/*
 * String identifier checked by requireIdentity: must be non-blank, at most MAX_ID_LENGTH
 * characters.
 */
package dev.selvadex.domain.identity

@JvmInline
value class MedleyId(val value: String) {
    init {
        requireIdentity(value, "MedleyId")
    }
}
