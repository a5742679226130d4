/*
 * Cuts a raw session name down code point by code point, stopping at 36 code points or at the
 * UTF-8 byte budget left in a 63-byte mDNS label after the prefix that instanceNameFor adds.
 */
package dev.selvadex.app.session

import dev.selvadex.network.protocol.instanceNameFor

const val SESSION_NAME_MAX_CHARS = 36
const val MDNS_LABEL_MAX_BYTES = 63

private val PREFIX_BYTES = utf8Length(instanceNameFor(""))

val SESSION_NAME_MAX_BYTES = MDNS_LABEL_MAX_BYTES - PREFIX_BYTES

fun limitSessionName(raw: String): LimitedSessionName {
    if (raw.isEmpty()) return LimitedSessionName("", false)
    val totalCodePoints = raw.codePointCount(0, raw.length)
    val accepted = StringBuilder()
    var acceptedCodePoints = 0
    var acceptedUtfBytes = 0
    var index = 0
    while (index < raw.length && acceptedCodePoints < SESSION_NAME_MAX_CHARS) {
        val codePoint = raw.codePointAt(index)
        val boundary = String(Character.toChars(codePoint))
        val boundaryBytes = utf8Length(boundary)
        // Checking before appending keeps only whole code points; e.g. with 20 bytes used and a
        // budget of 21, a two-byte character ends the loop.
        if (acceptedUtfBytes + boundaryBytes > SESSION_NAME_MAX_BYTES) break
        accepted.appendCodePoint(codePoint)
        acceptedCodePoints += 1
        acceptedUtfBytes += boundaryBytes
        index += Character.charCount(codePoint)
    }
    val value = accepted.toString()
    return LimitedSessionName(
        value = value,
        truncated = value.length != raw.length || acceptedCodePoints < totalCodePoints,
    )
}

fun utf8Length(text: String): Int = text.encodeToByteArray().size
