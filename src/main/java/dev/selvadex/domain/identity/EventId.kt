/*
 * String identifier validated on construction: non-blank and at most 128 characters.
 */
package dev.selvadex.domain.identity

@JvmInline
value class EventId(val value: String) {
    init {
        requireIdentity(value, "EventId")
    }
}
