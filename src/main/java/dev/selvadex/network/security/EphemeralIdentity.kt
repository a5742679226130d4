package dev.selvadex.network.security

import java.math.BigInteger
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.SecureRandom
import java.security.Signature
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import java.security.spec.ECGenParameterSpec
import java.util.Date

/** Temporary server identity for this LAN session: an EC key pair and its self-signed certificate. */
class EphemeralIdentity private constructor(
    val keyPair: KeyPair,
    val certificate: X509Certificate
) {
    /** SHA-256 of the full encoded certificate. */
    val fingerprint: ByteArray = LanCrypto.sha256(certificate.encoded)

    /**
     * The fingerprint covers the whole DER certificate, so any field change, including the random
     * serial, yields a different value.
     */
    val fingerprintHex: String = LanCrypto.hex(fingerprint)

    /** First 16 bytes of [fingerprint]. */
    val fingerprintPrefix: ByteArray = fingerprint.copyOfRange(0, 16)

    /** Short human-readable form of [fingerprintHex]. */
    val shortFingerprint: String = LanCrypto.shortFingerprint(fingerprintHex)

    /** Key manager that serves this identity's private key and certificate. */
    fun keyManager(): X509ExtendedKeyManagerAdapter =
        X509ExtendedKeyManagerAdapter(alias = ALIAS, privateKey = keyPair.private, chain = arrayOf(certificate))

    companion object {
        // Alias under which the key manager serves the key and chain.
        private const val ALIAS = "oby-session"

        /**
         * Generates a fresh P-256 key and a self-signed certificate valid for
         * [validityMillis] (12 hours by default). The `notBefore` starts a few minutes
         * before "now" to absorb clock drift.
         */
        fun generate(
            commonName: String = "SelvaDex Session",
            validityMillis: Long = 12L * 60L * 60L * 1000L,
            nowMillis: Long = System.currentTimeMillis()
        ): EphemeralIdentity {
            val pair = KeyPairGenerator.getInstance("EC").apply {
                initialize(ECGenParameterSpec("secp256r1"), SecureRandom())
            }.generateKeyPair()

            // Five minutes back, so a peer whose clock runs slightly behind still sees the
            // certificate as valid.
            val notBefore = Date(nowMillis - 5 * 60 * 1000L)
            val notAfter = Date(nowMillis + validityMillis)
            // 64 random bits can be zero; max with ONE keeps the serial positive.
            val serial = BigInteger(64, SecureRandom()).max(BigInteger.ONE)

            val der = SelfSignedCertificate.create(
                commonName = commonName,
                serial = serial,
                notBefore = notBefore,
                notAfter = notAfter,
                publicKey = pair.public,
                privateKey = pair.private
            )
            // Parsing the DER back confirms the bytes form a certificate the platform accepts
            // before they are served.
            val cert = CertificateFactory.getInstance("X.509")
                .generateCertificate(der.inputStream()) as X509Certificate

            // Check right away that the certificate is already valid and its signature verifies.
            cert.checkValidity(Date(nowMillis))
            // Verifies the signature over the parsed tbsCertificate with the pair's own public
            // key; a mismatch makes check throw IllegalStateException.
            val verifier = Signature.getInstance("SHA256withECDSA")
            verifier.initVerify(pair.public)
            verifier.update(cert.tbsCertificate)
            check(verifier.verify(cert.signature)) { "self-signed session certificate does not verify" }

            return EphemeralIdentity(pair, cert)
        }
    }
}
