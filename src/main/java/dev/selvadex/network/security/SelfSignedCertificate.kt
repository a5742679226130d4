/*
 * Builds a DER-encoded self-signed X.509 v3 certificate. create encodes the subject name once and
 * uses it as both issuer and subject, adds three extensions through extension, and formats the
 * validity dates with utc. It then signs the encoded to-be-signed bytes with the given private key
 * and wraps them with the algorithm identifier and signature.
 */
package dev.selvadex.network.security

import java.math.BigInteger
import java.security.InvalidKeyException
import java.security.NoSuchAlgorithmException
import java.security.PrivateKey
import java.security.PublicKey
import java.security.Signature
import java.security.SignatureException
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.Date

/** Builds DER-encoded self-signed X.509 certificates signed with SHA256withECDSA. */
object SelfSignedCertificate {
    private const val OID_ECDSA_WITH_SHA256 = "1.2.840.10045.4.3.2"
    private const val OID_COMMON_NAME = "2.5.4.3"
    private const val OID_BASIC_CONSTRAINTS = "2.5.29.19"
    private const val OID_KEY_USAGE = "2.5.29.15"
    private const val OID_EXTENDED_KEY_USAGE = "2.5.29.37"
    private const val OID_SERVER_AUTH = "1.3.6.1.5.5.7.3.1"
    private const val OID_CLIENT_AUTH = "1.3.6.1.5.5.7.3.2"

    @Throws(InvalidKeyException::class, NoSuchAlgorithmException::class, SignatureException::class)
    fun create(
        commonName: String,
        serial: BigInteger,
        notBefore: Date,
        notAfter: Date,
        publicKey: PublicKey,
        privateKey: PrivateKey,
    ): ByteArray {
        // The same identifier is written both inside the signed part and in the outer certificate,
        // and the two must match.
        val algorithm = Der.sequence(Der.oid(OID_ECDSA_WITH_SHA256))
        val name = Der.sequence(Der.set(
            Der.sequence(
                Der.oid(OID_COMMON_NAME),
                Der.utf8(commonName),
            ),
        ))
        // An empty value leaves cA at its default of false, so the certificate cannot act as a CA.
        val basicConstraints = extension(
            OID_BASIC_CONSTRAINTS,
            critical = true,
            value = Der.sequence(),
        )
        // The top bit of the single byte is KeyUsage bit 0, digitalSignature.
        val keyUsage = extension(
            OID_KEY_USAGE,
            critical = true,
            value = Der.bitString(byteArrayOf(0x80.toByte())),
        )
        val extendedKeyUsage = extension(
            OID_EXTENDED_KEY_USAGE,
            critical = false,
            value = Der.sequence(Der.oid(OID_SERVER_AUTH), Der.oid(OID_CLIENT_AUTH)),
        )
        val extensions = Der.explicit(3, Der.sequence(basicConstraints, keyUsage, extendedKeyUsage))
        // Version [0] holds 2, which marks v3; extensions under [3] need v3. publicKey.encoded is
        // inserted as is, since it is already the SubjectPublicKeyInfo DER.
        val tbs = Der.sequence(
            Der.explicit(0, Der.integer(2L)),
            Der.integer(serial),
            algorithm,
            name,
            Der.sequence(Der.utcTime(utc(notBefore)), Der.utcTime(utc(notAfter))),
            name,
            publicKey.encoded,
            extensions,
        )
        // The signature covers exactly the tbs bytes, so any change to tbs after this point would
        // make the certificate fail to verify.
        val signature = Signature.getInstance("SHA256withECDSA").run {
            initSign(privateKey)
            update(tbs)
            sign()
        }
        return Der.sequence(tbs, algorithm, Der.bitString(signature))
    }

    private fun extension(oid: String, critical: Boolean, value: ByteArray): ByteArray {
        // A non-critical extension leaves out the boolean, because DER does not allow encoding a
        // default value.
        return if (critical) {
            Der.sequence(Der.oid(oid), Der.boolean(true), Der.octetString(value))
        } else {
            Der.sequence(Der.oid(oid), Der.octetString(value))
        }
    }

    /**
     * UTCTime has a two-digit year, which is read as 1950 to 2049.
     */
    private fun utc(date: Date): String {
        return DateTimeFormatter.ofPattern("yyMMddHHmmss'Z'")
            .withZone(ZoneOffset.UTC)
            .format(date.toInstant())
    }
}
