package dev.selvadex.network.protocol

/** Protocol version. */
const val LAN_PROTOCOL_VERSION: Int = 3

/** mDNS service type. */
const val LAN_SERVICE_TYPE: String = "_obysession._tcp."

/** Human-readable base of the advertised instance name. */
const val LAN_SERVICE_LABEL: String = "SelvaDex Session"

const val LAN_INSTANCE_PREFIX: String = LAN_SERVICE_LABEL

/**
 * Matching ignores case: "master" gives MASTER; unmatched text gives null.
 */
fun parseRole(value: String): LanRole? = LanRole.entries.firstOrNull { it.name.equals(value, ignoreCase = true) }

/** The advertised instance name: "SelvaDex Session · <label>". */
fun instanceNameFor(label: String): String = "$LAN_SERVICE_LABEL · $label"

/** Advertised TXT attributes: protocol and security markers, followed by any extras. */
fun sessionTxtAttributes(extra: Map<String, String> = emptyMap()): Map<String, String> = buildMap {
    put("proto", "3")
    put("sec", "mtls1")
    // Added last, so an extra "proto" or "sec" key replaces the marker.
    putAll(extra)
}
