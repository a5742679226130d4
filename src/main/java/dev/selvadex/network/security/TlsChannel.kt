package dev.selvadex.network.security

import java.net.Socket
import java.security.MessageDigest
import java.security.SecureRandom
import java.security.Signature
import java.security.cert.CertificateException
import java.security.cert.X509Certificate
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLEngine
import javax.net.ssl.SSLSocket
import javax.net.ssl.X509ExtendedTrustManager

/**
 * Mutually-authenticated TLS over the established plain socket.
 *
 * Both sides terminate TLS with their own [EphemeralIdentity]:
 *  - The director demands a single valid self-signed client certificate.
 *  - The musician only trusts the director whose certificate matches a pinned
 *    SHA-256 fingerprint.
 * Hostnames are irrelevant on a LAN (the host is a raw IP), so identity is the
 * certificate, never the DNS name.
 */
object TlsChannel {

    /** Bound the handshake so a peer that connects but never speaks cannot stall a thread. */
    const val HANDSHAKE_TIMEOUT_MILLIS = 4_000

    /**
     * The TLS 1.3 suites come first, and the rest are TLS 1.2 fallbacks. All are AEAD, in
     * preference order.
     */
    private val PREFERRED_CIPHER_SUITES = listOf(
        "TLS_AES_256_GCM_SHA384",
        "TLS_AES_128_GCM_SHA256",
        "TLS_CHACHA20_POLY1305_SHA256",
        "TLS_ECDHE_ECDSA_WITH_AES_256_GCM_SHA384",
        "TLS_ECDHE_ECDSA_WITH_AES_128_GCM_SHA256",
        "TLS_ECDHE_ECDSA_WITH_CHACHA20_POLY1305_SHA256",
    )

    /** Builds the listening side. It demands and accepts any valid self-signed client cert. */
    fun serverContext(identity: EphemeralIdentity): SSLContext {
        val context = SSLContext.getInstance("TLS")
        context.init(
            arrayOf(identity.keyManager()),
            arrayOf(ClientCertificateTrustManager()),
            SecureRandom(),
        )
        return context
    }

    /**
     * Builds the dialing side. It presents its own certificate and only trusts the
     * server whose certificate matches [pinnedDirectorFingerprint].
     */
    fun clientContext(
        identity: EphemeralIdentity,
        pinnedDirectorFingerprint: ByteArray,
    ): SSLContext {
        // A SHA-256 digest is 32 bytes, so a longer pin could never match. Pins shorter than 16
        // bytes are refused so the prefix still identifies one certificate.
        require(pinnedDirectorFingerprint.size in 16..32) { "the pin must be 16..32 bytes" }
        val context = SSLContext.getInstance("TLS")
        context.init(
            arrayOf(identity.keyManager()),
            arrayOf(PinnedServerTrustManager(pinnedDirectorFingerprint)),
            SecureRandom(),
        )
        return context
    }

    /** Wraps [raw] as the listening (server) side and runs the handshake. */
    fun wrapServer(raw: Socket, context: SSLContext): SecureSocket {
        // With autoClose set to true, closing the returned socket also closes raw. The host string
        // only labels the session. No hostname check is done on it.
        val ssl = context.socketFactory.createSocket(
            raw,
            raw.inetAddress?.hostAddress ?: "oby-session",
            raw.port,
            true,
        ) as SSLSocket
        ssl.useClientMode = false
        // The client must present a certificate, or the handshake fails.
        ssl.needClientAuth = true
        configure(ssl)
        handshake(ssl)
        return secureSocketOf(ssl)
    }

    /** Wraps [raw] as the dialing (client) side and runs the handshake. */
    fun wrapClient(raw: Socket, context: SSLContext): SecureSocket {
        val ssl = context.socketFactory.createSocket(
            raw,
            raw.inetAddress?.hostAddress,
            raw.port,
            true,
        ) as SSLSocket
        ssl.useClientMode = true
        ssl.needClientAuth = false
        configure(ssl)
        handshake(ssl)
        return secureSocketOf(ssl)
    }

    /** Hex SHA-256 of the peer certificate presented on a live [SSLSocket]. */
    fun peerFingerprint(socket: SSLSocket): String {
        // peerCertificates throws if the peer was not verified. Index 0 is the peer's own
        // certificate.
        val peer = socket.session.peerCertificates
        if (peer.isEmpty()) throw LanSecurityException("The peer presented no certificate")
        val cert = peer[0] as? X509Certificate
            ?: throw LanSecurityException("The peer certificate is not X.509")
        return LanCrypto.hex(LanCrypto.sha256(cert.encoded))
    }

    /** Pins down the TLS protocol, cipher suites, and hostname policy. */
    private fun configure(ssl: SSLSocket) {
        val supportedProtocols = ssl.supportedProtocols.toSet()
        // The filter keeps list order, so TLS 1.3 is preferred when the platform has it.
        val preferredProtocols = listOf("TLSv1.3", "TLSv1.2").filter { it in supportedProtocols }
        if (preferredProtocols.isEmpty()) {
            throw LanSecurityException("The platform does not offer TLS 1.2 or TLS 1.3")
        }
        ssl.enabledProtocols = preferredProtocols.toTypedArray()

        val supportedCiphers = ssl.supportedCipherSuites.toSet()
        // Order is kept here too. The ECDHE_ECDSA suites apply only under TLS 1.2 and need an EC
        // server key.
        val ciphers = PREFERRED_CIPHER_SUITES.filter { it in supportedCiphers }
        if (ciphers.isEmpty()) {
            throw LanSecurityException("No AEAD cipher suite is available for the session")
        }
        ssl.enabledCipherSuites = ciphers.toTypedArray()

        // Identity is by certificate alone; there is no hostname to verify on a LAN.
        val parameters = ssl.sslParameters
        // Null turns off hostname verification. The trust managers see only the certificate.
        parameters.endpointIdentificationAlgorithm = null
        ssl.sslParameters = parameters
    }

    private fun handshake(ssl: SSLSocket) {
        try {
            // The timeout must be set before startHandshake, or a silent peer blocks the read
            // forever.
            ssl.soTimeout = HANDSHAKE_TIMEOUT_MILLIS
            ssl.startHandshake()
        } catch (e: Exception) {
            // Timeouts and TLS alerts alike are wrapped here. The message keeps only the exception
            // class name, and the cause is kept for detail.
            throw LanSecurityException("Secure handshake failed: ${e.javaClass.simpleName}", e)
        } finally {
            // Lift the handshake timeout.
            runCatching { ssl.soTimeout = 0 }
        }
    }

    private fun secureSocketOf(ssl: SSLSocket): SecureSocket {
        // This is read after the handshake, so the protocol and suite are the negotiated ones.
        val session = ssl.session ?: throw LanSecurityException("The handshake produced no session")
        return SecureSocket(
            ssl,
            peerFingerprint(ssl),
            session.protocol,
            session.cipherSuite,
        )
    }

    /**
     * Server-side policy: demand exactly one self-signed EC client certificate that is
     * not a CA and, if it lists extended key usages, permits client auth. X.509 *chain*
     * trust is deliberately not used (there is no CA).
     */
    class ClientCertificateTrustManager : X509ExtendedTrustManager() {

        override fun checkClientTrusted(
            chain: Array<out X509Certificate>?,
            authType: String?,
        ) = verify(chain)

        override fun checkClientTrusted(
            chain: Array<out X509Certificate>?,
            authType: String?,
            socket: Socket?,
        ) = verify(chain)

        override fun checkClientTrusted(
            chain: Array<out X509Certificate>?,
            authType: String?,
            engine: SSLEngine?,
        ) = verify(chain)

        /**
         * This instance is installed only on the server side, so server checks are always refused.
         */
        override fun checkServerTrusted(chain: Array<out X509Certificate>?, authType: String?) =
            throw CertificateException("This trust manager only validates musicians")

        override fun checkServerTrusted(
            chain: Array<out X509Certificate>?,
            authType: String?,
            socket: Socket?,
        ) = throw CertificateException("This trust manager only validates musicians")

        override fun checkServerTrusted(
            chain: Array<out X509Certificate>?,
            authType: String?,
            engine: SSLEngine?,
        ) = throw CertificateException("This trust manager only validates musicians")

        /**
         * An empty list names no issuers, so no CA restricts which certificate the peer sends.
         */
        override fun getAcceptedIssuers(): Array<X509Certificate> = emptyArray()

        private fun verify(chain: Array<out X509Certificate>?) {
            // This check rejects intermediates as well, so the client must send its bare device
            // certificate.
            if (chain.isNullOrEmpty() || chain.size != 1) {
                throw CertificateException("Expected exactly one self-signed device certificate")
            }
            val cert = chain[0]
            cert.checkValidity()
            if (!cert.publicKey.algorithm.equals("EC", ignoreCase = true)) {
                throw CertificateException("Only EC device certificates are accepted")
            }
            if (cert.basicConstraints > 0) {
                throw CertificateException("A device certificate must not be a CA")
            }
            // Must permit the client-auth usage so the handshake can negotiate it.
            val extendedUsage = runCatching { cert.extendedKeyUsage }.getOrNull()
            // A null result, whether the extension is absent or could not be parsed, is accepted.
            // Only a list that lacks client auth is refused.
            if (extendedUsage != null && !extendedUsage.contains(OID_CLIENT_AUTH)) {
                throw CertificateException("The device certificate is not valid for client auth")
            }
            // The certificate must be signed by the key it carries.
            runCatching {
                // Any exception here, such as a key or signature that is not ECDSA, becomes null
                // and is rejected like a failed verify. Only a true result passes. A certificate
                // signed with a digest other than SHA-256 fails here.
                Signature.getInstance("SHA256withECDSA").run {
                    initVerify(cert.publicKey)
                    update(cert.tbsCertificate)
                    if (!verify(cert.signature)) return@run false
                    true
                }
            }.getOrNull()?.let { if (!it) throw CertificateException("The device certificate is not self-signed") }
                ?: throw CertificateException("The device certificate is not self-signed")
        }

        private companion object {
            const val OID_CLIENT_AUTH = "1.3.6.1.5.5.7.3.2"
        }
    }

    /**
     * Client-side policy: trust only the server whose certificate's SHA-256 starts with
     * the pinned fingerprint.
     */
    class PinnedServerTrustManager(private val expectedPin: ByteArray) : X509ExtendedTrustManager() {

        override fun checkServerTrusted(chain: Array<out X509Certificate>?, authType: String?) =
            verify(chain)

        override fun checkServerTrusted(
            chain: Array<out X509Certificate>?,
            authType: String?,
            socket: Socket?,
        ) = verify(chain)

        override fun checkServerTrusted(
            chain: Array<out X509Certificate>?,
            authType: String?,
            engine: SSLEngine?,
        ) = verify(chain)

        override fun checkClientTrusted(chain: Array<out X509Certificate>?, authType: String?) =
            throw CertificateException("This trust manager only validates the director")

        override fun checkClientTrusted(
            chain: Array<out X509Certificate>?,
            authType: String?,
            socket: Socket?,
        ) = throw CertificateException("This trust manager only validates the director")

        override fun checkClientTrusted(
            chain: Array<out X509Certificate>?,
            authType: String?,
            engine: SSLEngine?,
        ) = throw CertificateException("This trust manager only validates the director")

        override fun getAcceptedIssuers(): Array<X509Certificate> = emptyArray()

        private fun verify(chain: Array<out X509Certificate>?) {
            if (chain.isNullOrEmpty()) throw CertificateException("The director presented no certificate")
            // Only the leaf is pinned. Any further entries in the chain are ignored.
            val cert = chain[0]
            cert.checkValidity()
            // Constant-time pin comparison.
            val presented = LanCrypto.sha256(cert.encoded)
            // The presented SHA-256 is always 32 bytes, so a 16-byte pin matches on the first 16
            // bytes only. The size check keeps copyOfRange in bounds, and MessageDigest.isEqual
            // compares all bytes without stopping at the first difference.
            if (presented.size < expectedPin.size ||
                !MessageDigest.isEqual(presented.copyOfRange(0, expectedPin.size), expectedPin)
            ) {
                throw CertificateException("The director certificate does not match the invitation")
            }
        }
    }
}
