package dev.selvadex.network.security

import java.io.ByteArrayOutputStream

/**
 * Base32 with the Crockford alphabet (no I, L, O, U) and relaxed input (case-insensitive, accepts
 * "I"/"L" as "1" and "O" as "0", ignores dashes and whitespace).
 */
object Base32Crockford {
    private const val ALPHABET = "0123456789ABCDEFGHJKMNPQRSTVWXYZ"

    fun encode(bytes: ByteArray): String {
        // Capacity is ceil(bits / 5): 2 bytes = 16 bits gives (16 + 4) / 5 = 4 characters.
        val out = StringBuilder((bytes.size * 8 + 4) / 5)
        var buffer = 0
        var bits = 0
        for (b in bytes) {
            // buffer overflows Int after a few bytes, but only the low `bits` bits are ever read,
            // so the discarded high bits don't matter.
            buffer = (buffer shl 8) or (b.toInt() and 0xFF)
            bits += 8
            while (bits >= 5) {
                bits -= 5
                out.append(ALPHABET[(buffer ushr bits) and 31])
            }
        }
        if (bits > 0) {
            // Leftover bits are zero-padded on the right: 1 byte leaves 3 bits after one
            // character, shifted left by 2 to fill a fifth character slot.
            out.append(ALPHABET[(buffer shl (5 - bits)) and 31])
        }
        return out.toString()
    }

    /** Returns null if the string is empty or doesn't look like valid Crockford Base32. */
    fun decode(text: String): ByteArray? {
        val clean = StringBuilder(text.length)
        for (c in text) {
            val mapped = when (val u = c.uppercaseChar()) {
                '-', ' ', '\t', '\n', '\r' -> continue
                'I', 'L' -> '1'
                'O' -> '0'
                else -> u
            }
            clean.append(mapped)
        }
        val input = clean.toString()
        // Input holding only dashes or whitespace also ends up here and returns null.
        if (input.isEmpty()) return null
        val out = ByteArrayOutputStream((input.length * 5) / 8)
        var buffer = 0
        var bits = 0
        for (char in input) {
            val value = ALPHABET.indexOf(char)
            if (value < 0) return null
            buffer = (buffer shl 5) or value
            bits += 5
            if (bits >= 8) {
                bits -= 8
                out.write((buffer ushr bits) and 0xFF)
            }
        }
        // Bits that don't fill a byte are dropped, so they must be the zero padding encode() adds;
        // non-zero leftovers mean the text is not a canonical encoding and are rejected.
        if (bits > 0) {
            val mask = (1 shl bits) - 1
            if (buffer and mask != 0) return null
        }
        return out.toByteArray()
    }

    /** Groups the string so it's easier to read aloud or copy down. */
    fun formatForDisplay(token: String, group: Int = 5): String =
        token.chunked(group).joinToString(" ")
}
