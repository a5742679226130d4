/*
 * Holds an identifier string; a blank or over-128-character value fails construction.
 */
package dev.selvadex.domain.identity

@JvmInline
value class EventItemId(val value: String) {
    init {
        requireIdentity(value, "EventItemId")
    }
}
