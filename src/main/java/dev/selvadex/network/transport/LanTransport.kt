package dev.selvadex.network.transport

import java.io.Closeable
import java.io.IOException

/**
 * Bidirectional message link.
 *
 * The application layer only deals in [send] and [LanTransportListener], so
 * any implementation that opens a link and hands it out as a [LanTransport]
 * is interchangeable with the others.
 *
 * Messages are opaque UTF-8 text lines; the link does not interpret the JSON,
 * it only guarantees it is delivered in order or closes the link trying.
 */
interface LanTransport : Closeable {
    /**
     * Verified identity of the *remote peer* — the fingerprint of the
     * certificate it presented during the TLS handshake.
     *
     * Null for transports where peer identity is not established by the
     * transport itself. Callers MUST NOT trust an identity claimed inside a
     * transport message — only this verified value.
     */
    val peerIdentity: String? get() = null

    /**
     * Sends a message. Thread-safe: multiple concurrent callers will have
     * writes serialised.
     *
     * @throws IOException if the link is closed or the write fails.
     */
    @Throws(IOException::class)
    fun send(text: String)

    /** Human-readable description of the local end, for the UI and to audit. */
    val localDescription: String

    /** Closes the link; it is safe to call multiple times. */
    override fun close()
}
