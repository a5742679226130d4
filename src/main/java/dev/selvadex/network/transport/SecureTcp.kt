package dev.selvadex.network.transport

import dev.selvadex.network.security.EphemeralIdentity
import dev.selvadex.network.security.LanSecurityException
import dev.selvadex.network.security.TlsChannel
import java.io.IOException
import java.net.InetSocketAddress
import java.net.Socket
import java.security.KeyManagementException
import java.security.NoSuchAlgorithmException
import java.security.cert.CertificateEncodingException

/**
 * Client entry point of the TLS link: turns a reachable TCP peer into a
 * verified [LanTransport] or fails — there is no fallback to plain text.
 *
 * Caller contract:
 * - The TCP connect has its own [connectTimeoutMillis].
 * - The director certificate must match [pinnedDirectorFingerprint]; if the
 *   handshake fails, the socket is closed and the exception is rethrown.
 */
object SecureTcp {
    @Throws(
        LanSecurityException::class,
        IOException::class,
        KeyManagementException::class,
        NoSuchAlgorithmException::class,
        CertificateEncodingException::class,
    )
    fun connect(
        host: String,
        port: Int,
        identity: EphemeralIdentity,
        pinnedDirectorFingerprint: ByteArray,
        connectTimeoutMillis: Int = TcpLanTransport.DEFAULT_CONNECT_TIMEOUT_MS,
    ): TcpLanTransport {
        // A missing director pin cannot degrade to unpinned trust: fail
        // before the handshake instead of joining a network with it.
        if (pinnedDirectorFingerprint.isEmpty()) {
            throw LanSecurityException("The invitation carries no director certificate pin")
        }
        // The socket is created unconnected so the connect can use its own timeout. If the connect
        // fails, the socket is closed before the original exception is rethrown, so no descriptor
        // outlives the call.
        val socket = Socket()
        try {
            socket.connect(InetSocketAddress(host, port), connectTimeoutMillis)
        } catch (error: Exception) {
            runCatching { socket.close() }
            throw error
        }
        val secure = try {
            val context = TlsChannel.clientContext(identity, pinnedDirectorFingerprint)
            TlsChannel.wrapClient(socket, context)
        } catch (error: Throwable) {
            runCatching { socket.close() }
            throw error
        }
        // The transport wraps the TLS socket, not the raw one. Its peerIdentity is the fingerprint
        // from the handshake.
        return TcpLanTransport(secure.socket, secure.peerFingerprintHex)
    }
}
