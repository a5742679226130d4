/*
 * Encodes ASN.1 values as DER byte arrays, wrapping each value as a tag-length-value triple around
 * a body that is already encoded. Every public builder ends in tlv, which sizes the header with
 * lengthSize and fills it with writeLength, so those two must agree on how many length bytes each
 * size needs. Constructed values such as sequence, set and explicit just wrap their concatenated
 * children, so callers nest calls to build larger structures from the inside out. No state is
 * shared, and each call returns a new array.
 */
package dev.selvadex.network.security

import java.io.ByteArrayOutputStream
import java.math.BigInteger

/** Minimal DER encoder. */
object Der {
    private const val TAG_SEQUENCE = 0x30
    private const val TAG_SET = 0x31
    private const val TAG_INTEGER = 0x02
    private const val TAG_BIT_STRING = 0x03
    private const val TAG_OCTET_STRING = 0x04
    private const val TAG_OBJECT_IDENTIFIER = 0x06
    private const val TAG_UTF8_STRING = 0x0C
    private const val TAG_UTC_TIME = 0x17
    private const val TAG_BOOLEAN = 0x01

    /** Builds a TLV given an already-encoded body. */
    fun tlv(tag: Int, content: ByteArray): ByteArray {
        // The header is one tag byte plus the length field; for example, a 200-byte body needs the
        // length bytes 0x81 0xC8, so the header is 3 bytes and the output is 203 bytes.
        val header = 1 + lengthSize(content.size)
        val out = ByteArray(header + content.size)
        out[0] = tag.toByte()
        writeLength(content.size, out, 1)
        content.copyInto(out, header)
        return out
    }

    fun sequence(vararg parts: ByteArray): ByteArray = tlv(TAG_SEQUENCE, concat(parts))
    fun set(vararg parts: ByteArray): ByteArray = tlv(TAG_SET, concat(parts))

    /**
     * INTEGER with minimal encoding: BigInteger already adds the leading 0 when the high bit is
     * set, which is exactly what DER requires for non-negative numbers.
     */
    fun integer(value: BigInteger): ByteArray {
        require(value.signum() >= 0) { "only non-negative integers are used here" }
        return tlv(TAG_INTEGER, value.toByteArray())
    }

    fun integer(value: Long): ByteArray = integer(BigInteger.valueOf(value))

    fun octetString(bytes: ByteArray): ByteArray = tlv(TAG_OCTET_STRING, bytes)

    fun utf8(text: String): ByteArray = tlv(TAG_UTF8_STRING, text.toByteArray(Charsets.UTF_8))

    /** UTCTime from already formatted ASCII text. */
    fun utcTime(text: String): ByteArray = tlv(TAG_UTC_TIME, text.toByteArray(Charsets.US_ASCII))

    /**
     * DER requires TRUE to be encoded as exactly 0xFF rather than any non-zero byte.
     */
    fun boolean(value: Boolean): ByteArray = tlv(TAG_BOOLEAN, byteArrayOf(if (value) 0xFF.toByte() else 0x00))

    /** BIT STRING with 0 unused bits (writes 0x00 as the first byte). */
    fun bitString(bytes: ByteArray): ByteArray {
        val content = ByteArray(1 + bytes.size)
        content[0] = 0
        bytes.copyInto(content, 1)
        return tlv(TAG_BIT_STRING, content)
    }

    /** `[n] EXPLICIT` context-specific tag, constructed. */
    fun explicit(number: Int, content: ByteArray): ByteArray = tlv(0xA0 or number, content)

    /** OBJECT IDENTIFIER from a dotted form, e.g. "2.5.4.3". */
    fun oid(dotted: String): ByteArray {
        val arcs = dotted.split('.').map { it.toLongOrNull() ?: throw IllegalArgumentException("bad OID arc in $dotted") }
        require(arcs.size >= 2) { "an OID needs at least two arcs" }
        val out = ByteArrayOutputStream()
        out.write((arcs[0] * 40 + arcs[1]).toInt())
        for (i in 2 until arcs.size) {
            writeBase128(arcs[i], out)
        }
        return tlv(TAG_OBJECT_IDENTIFIER, out.toByteArray())
    }

    private fun writeBase128(value: Long, out: ByteArrayOutputStream) {
        require(value >= 0) { "OID arcs are non-negative" }
        // Groups of 7 bits are pushed to the front so the most significant group is written first,
        // and every group except the last gets the 0x80 continuation bit; for example, 840 is
        // written as 0x86 0x48.
        val stack = ArrayDeque<Int>()
        stack.addFirst((value and 0x7F).toInt())
        var rest = value ushr 7
        while (rest > 0) {
            stack.addFirst(((rest and 0x7F) or 0x80).toInt())
            rest = rest ushr 7
        }
        for (b in stack) out.write(b)
    }

    private fun writeLength(size: Int, target: ByteArray, offset: Int) {
        // Sizes below 128 use the short form; larger sizes write 0x80 plus the count of length
        // bytes that follow, then the size in big-endian order.
        if (size < 0x80) {
            target[offset] = size.toByte()
            return
        }
        if (size < 0x100) {
            target[offset] = 0x81.toByte()
            target[offset + 1] = size.toByte()
            return
        }
        if (size < 0x10000) {
            target[offset] = 0x82.toByte()
            target[offset + 1] = (size ushr 8).toByte()
            target[offset + 2] = size.toByte()
            return
        }
        target[offset] = 0x83.toByte()
        target[offset + 1] = (size ushr 16).toByte()
        target[offset + 2] = (size ushr 8).toByte()
        target[offset + 3] = size.toByte()
    }

    /**
     * This must return the same byte count that writeLength writes for each size range, or tlv
     * would allocate the wrong header size.
     */
    private fun lengthSize(size: Int): Int = when {
        size < 0x80 -> 1
        size < 0x100 -> 2
        size < 0x10000 -> 3
        else -> 4
    }

    private fun concat(parts: Array<out ByteArray>): ByteArray {
        // The total size is summed first, so the result is allocated once and each part is copied
        // in at a running offset.
        val total = parts.sumOf { it.size }
        val out = ByteArray(total)
        var offset = 0
        for (p in parts) {
            p.copyInto(out, offset)
            offset += p.size
        }
        return out
    }
}
