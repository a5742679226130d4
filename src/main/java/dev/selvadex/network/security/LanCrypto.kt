/*
 * Gathers the byte-level helpers used by the LAN security code: random bytes from one shared
 * SecureRandom, SHA-256 digests, HMAC-SHA256, constant-time comparison, and lowercase hex encoding
 * and parsing. Digest and Mac instances are created on each call, so the SecureRandom is the only
 * state shared between callers.
 */
package dev.selvadex.network.security

import java.security.MessageDigest
import java.security.SecureRandom
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

object LanCrypto {
    private val random = SecureRandom()

    fun randomBytes(size: Int): ByteArray {
        // A zero or negative size throws IllegalArgumentException instead of returning an empty
        // array.
        require(size > 0) { "size must be positive" }
        return ByteArray(size).also(random::nextBytes)
    }

    fun sha256(bytes: ByteArray): ByteArray =
        MessageDigest.getInstance("SHA-256").digest(bytes)

    fun hmacSha256(key: ByteArray, data: ByteArray): ByteArray =
        Mac.getInstance("HmacSHA256")
            .apply { init(SecretKeySpec(key, "HmacSHA256")) }
            .doFinal(data)

    /**
     * MessageDigest.isEqual does not stop at the first differing byte, so its timing does not
     * reveal how much of the input matched.
     */
    fun constantTimeEquals(left: ByteArray, right: ByteArray): Boolean =
        MessageDigest.isEqual(left, right)

    fun hex(bytes: ByteArray): String {
        val chars = "0123456789abcdef"
        val out = StringBuilder(bytes.size * 2)
        for (b in bytes) {
            val v = b.toInt() and 0xff
            // The high nibble is written first, so 0xA7 becomes "a7".
            out.append(chars[v ushr 4]).append(chars[v and 0x0f])
        }
        return out.toString()
    }

    fun parseHex(text: String): ByteArray? {
        // Odd-length input cannot form whole bytes, so it is rejected, and any character that is
        // not a hex digit also yields null; both upper- and lower-case digits are accepted.
        if (text.length % 2 != 0) return null
        val out = ByteArray(text.length / 2)
        for (i in out.indices) {
            val high = hexDigit(text[i * 2]) ?: return null
            val low = hexDigit(text[i * 2 + 1]) ?: return null
            out[i] = ((high shl 4) or low).toByte()
        }
        return out
    }

    /**
     * Short, human-comparable form of a fingerprint (first [characters] hex digits, grouped in 4s,
     * e.g. "7f3a 91c2 5d04").
     */
    fun shortFingerprint(fingerprintHex: String, characters: Int = 12): String =
        fingerprintHex.take(characters).chunked(4).joinToString(" ")

    private fun hexDigit(c: Char): Int? = when (c) {
        in '0'..'9' -> c - '0'
        in 'a'..'f' -> c - 'a' + 10
        in 'A'..'F' -> c - 'A' + 10
        else -> null
    }
}
