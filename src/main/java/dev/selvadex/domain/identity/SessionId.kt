package dev.selvadex.domain.identity

/** Opaque identifier for one session. */
@JvmInline
value class SessionId(val value: String) {
    /**
     * Validated on construction; blank or over 128 characters throws IllegalArgumentException.
     */
    init {
        requireIdentity(value, "SessionId")
    }
}
