package dev.selvadex.network.security

import javax.net.ssl.SSLSocket

/** A TLS socket with the peer's certificate fingerprint and the negotiated protocol and cipher suite. */
data class SecureSocket(
    val socket: SSLSocket,
    val peerFingerprintHex: String,
    val protocol: String,
    val cipherSuite: String,
)
