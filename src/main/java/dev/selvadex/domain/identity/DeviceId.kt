package dev.selvadex.domain.identity

/** Opaque identifier for one device. */
@JvmInline
value class DeviceId(val value: String) {
    /**
     * Validated on construction; blank or longer than MAX_ID_LENGTH throws.
     */
    init {
        requireIdentity(value, "DeviceId")
    }
}
