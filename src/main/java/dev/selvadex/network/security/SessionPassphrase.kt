package dev.selvadex.network.security

import java.security.SecureRandom

import javax.crypto.Cipher
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.PBEKeySpec
import javax.crypto.spec.SecretKeySpec

/**
 * A session passphrase: an AES-256 key derived from the room password and a random salt with
 * PBKDF2-HMAC-SHA256. The key wraps PIN prefixes with AES-GCM and produces per-participant HMAC
 * join proofs ([proofFor]).
 */
class SessionPassphrase private constructor(
    val saltHex: String,
    val key: ByteArray,
) {
    /** Encrypts a 16-byte PIN prefix; the result is hex of nonce followed by ciphertext and tag. */
    fun wrapPin(pinPrefix: ByteArray): String {
        require(pinPrefix.size == PIN_BYTES) { "pin prefix must be 16 bytes" }
        // A fresh nonce for every wrap, because reusing a GCM nonce under one key breaks
        // confidentiality. The result is 44 bytes.
        val nonce = LanCrypto.randomBytes(NONCE_BYTES)
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(TAG_BITS, nonce))
        return LanCrypto.hex(nonce + cipher.doFinal(pinPrefix))
    }

    /** Reverses [wrapPin]; null if the blob is malformed or does not decrypt with this key. */
    fun unwrapPin(blobHex: String): ByteArray? {
        val blob = LanCrypto.parseHex(blobHex) ?: return null
        // The blob must be 12 nonce + 16 PIN + 16 tag = 44 bytes, or 88 hex characters.
        if (blob.size != NONCE_BYTES + PIN_BYTES + TAG_BYTES) return null
        val nonce = blob.copyOfRange(0, NONCE_BYTES)
        val sealed = blob.copyOfRange(NONCE_BYTES, blob.size)
        // A wrong key or a tampered blob fails the tag check in doFinal, which returns null here.
        return runCatching {
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            cipher.init(Cipher.DECRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(TAG_BITS, nonce))
            cipher.doFinal(sealed)
        }.getOrNull()
    }

    /** Proof that this device knows the passphrase, scoped to its own fingerprint. */
    fun proofFor(participantFingerprintHex: String): String =
        LanCrypto.hex(LanCrypto.hmacSha256(key, "$PROOF_CONTEXT${participantFingerprintHex.lowercase()}".toByteArray(Charsets.UTF_8)))

    /**
     * The fingerprint is lowercased inside proofFor, so either hex case verifies.
     */
    fun verifyProof(proofHex: String, participantFingerprintHex: String): Boolean {
        val proof = LanCrypto.parseHex(proofHex) ?: return false
        // HMAC-SHA256 output is 32 bytes. A proof of any other length fails before the comparison.
        if (proof.size != 32) return false
        val expected = LanCrypto.parseHex(proofFor(participantFingerprintHex)) ?: return false
        return LanCrypto.constantTimeEquals(proof, expected)
    }

    companion object {
        const val PIN_BYTES = 16
        private const val NONCE_BYTES = 12
        private const val TAG_BITS = 128
        private const val TAG_BYTES = 16
        const val ITERATIONS = 210_000
        /**
         * 12 hours = 43,200,000 ms.
         */
        const val SESSION_TTL_MILLIS = 12L * 60 * 60 * 1000
        const val MIN_LENGTH = 8
        const val MAX_LENGTH = 32
        const val SALT_BYTES = 16
        private const val PROOF_CONTEXT = "oby-join-v2|"
        // No 0/O, 1/I/L — readable off a screen or spoken aloud.
        private const val PASSWORD_ALPHABET = "ABCDEFGHJKMNPQRSTVWXYZ23456789"

        fun validate(password: String): PassphraseProblem? {
            if (password.length < MIN_LENGTH) return PassphraseProblem.TOO_SHORT
            if (password.length > MAX_LENGTH) return PassphraseProblem.TOO_LONG
            // Space (0x20) is inside the printable range below, so only this check rejects it.
            if (password.any { it.isWhitespace() }) return PassphraseProblem.HAS_SPACES
            if (!password.any { it.isLetter() }) return PassphraseProblem.NO_LETTER
            if (!password.all { it.code in 0x20..0x7E }) return PassphraseProblem.INVALID_CHARACTERS
            return null
        }

        /** A fresh derivation from a chosen password with a new random salt. */
        fun create(password: String): SessionPassphrase {
            // validate runs a second time only to build the error message.
            require(validate(password) == null) { "invalid session passphrase: ${validate(password)}" }
            val saltBytes = LanCrypto.randomBytes(SALT_BYTES)
            return SessionPassphrase(LanCrypto.hex(saltBytes), derive(password, saltBytes))
        }

        /** Re-derives the key from a known salt; null if the password or salt is invalid. */
        fun from(password: String, saltHex: String): SessionPassphrase? {
            if (validate(password) != null) return null
            val saltBytes = LanCrypto.parseHex(saltHex) ?: return null
            if (saltBytes.size != SALT_BYTES) return null
            // The salt hex is lowercased so a re-derived instance stores it in one form.
            return SessionPassphrase(saltHex.lowercase(), derive(password, saltBytes))
        }

        fun generatePassword(length: Int = 10): String {
            // Length is clamped to 8..12. Each character gives log2(30) ≈ 4.9 bits, so the default
            // 10 gives about 49 bits.
            val n = length.coerceIn(MIN_LENGTH, 12)
            val random = SecureRandom()
            return buildString(n) { repeat(n) { append(PASSWORD_ALPHABET[random.nextInt(PASSWORD_ALPHABET.length)]) } }
        }

        private fun derive(password: String, saltBytes: ByteArray): ByteArray {
            // 256-bit output is the 32-byte AES-256 key.
            val spec = PBEKeySpec(password.toCharArray(), saltBytes, ITERATIONS, 256)
            try {
                return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).encoded
            } finally {
                // This wipes the spec's copy of the password even if derivation throws.
                spec.clearPassword()
            }
        }
    }
}
