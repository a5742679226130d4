/*
 * Tests the session passphrase rules and the Crockford Base32 codec. validate names the rule a
 * text breaks, or returns null when it passes. create and from build a passphrase session from a
 * passphrase and a hex salt; the session wraps and unwraps a PIN and makes or checks a proof over
 * a fingerprint. Base32Crockford encodes, decodes and groups its text for display.
 */
package dev.selvadex.network.security

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** Las reglas de la contraseña de sesión y del texto Base32 de Crockford. */
class PassphraseRulesTest {

    @Test
    fun laContrasenaSeValidaComoPideLaPantalla() {
        assertEquals(PassphraseProblem.TOO_SHORT, SessionPassphrase.validate("abc"))
        // Thirty-three characters are already too long, so the upper limit is 32 or fewer.
        assertEquals(PassphraseProblem.TOO_LONG, SessionPassphrase.validate("a".repeat(33)))
        assertEquals(PassphraseProblem.HAS_SPACES, SessionPassphrase.validate("ab cd efgh"))
        assertEquals(PassphraseProblem.NO_LETTER, SessionPassphrase.validate("12345678"))
        // The accented letter makes the text invalid even though it contains letters and digits,
        // so only the plain character set is accepted.
        assertEquals(PassphraseProblem.INVALID_CHARACTERS, SessionPassphrase.validate("canción2024"))
        assertNull(SessionPassphrase.validate("ensayo2024"))
        // Any generated password must pass the same validation that users face.
        assertNull(SessionPassphrase.validate(SessionPassphrase.generatePassword()))
        // The salt has the expected length, so the null from from comes from the passphrase
        // failing validation.
        assertNull(SessionPassphrase.from("abc", "00".repeat(SessionPassphrase.SALT_BYTES)))
    }

    @Test
    fun soloLaMismaContrasenaAbreElPinYDaUnaPruebaValida() {
        val director = SessionPassphrase.create("ensayo2024")
        val pin = ByteArray(SessionPassphrase.PIN_BYTES) { it.toByte() }
        val publicado = director.wrapPin(pin)

        // The musician rebuilds the session from the same passphrase and the salt the director
        // publishes; the !! relies on from accepting a valid passphrase.
        val musico = SessionPassphrase.from("ensayo2024", director.saltHex)!!
        assertArrayEquals(pin, musico.unwrapPin(publicado))
        // With a wrong passphrase, unwrapPin returns null instead of wrong PIN bytes.
        assertNull(SessionPassphrase.from("ensayo2025", director.saltHex)!!.unwrapPin(publicado))

        val huella = "c0".repeat(32)
        // The proof is checked against the uppercased fingerprint, so hex case does not matter in
        // verifyProof.
        assertTrue(director.verifyProof(musico.proofFor(huella), huella.uppercase()))
        // A proof made for one fingerprint does not verify for another.
        assertFalse(director.verifyProof(musico.proofFor(huella), "d1".repeat(32)))
    }

    @Test
    fun base32CrockfordLeeLoQueEscribeYAdmiteLasLetrasParecidas() {
        // The bytes cover zero, the sign boundary (0x7f, 0x80) and 0xff, so both ends of a byte
        // survive the round trip.
        val bytes = byteArrayOf(0x00, 0x10, 0x7f, 0x80.toByte(), 0xff.toByte(), 0x2a)
        val texto = Base32Crockford.encode(bytes)
        assertArrayEquals(bytes, Base32Crockford.decode(texto))
        // Decoding accepts lowercase text and the separators that formatForDisplay adds in groups
        // of 4.
        assertArrayEquals(bytes, Base32Crockford.decode(Base32Crockford.formatForDisplay(texto.lowercase(), 4)))

        // I y L valen 1, O vale 0, los guiones no cuentan.
        assertArrayEquals(Base32Crockford.decode("10"), Base32Crockford.decode("i-O"))
        assertArrayEquals(Base32Crockford.decode("10"), Base32Crockford.decode("L0"))
    }

    @Test
    fun base32CrockfordRechazaLoQueNoEsUnaCodificacion() {
        // Input that is empty, or holds only separators, decodes to null rather than to an empty
        // array.
        assertNull(Base32Crockford.decode(""))
        assertNull(Base32Crockford.decode("- -"))
        // La U no está en el alfabeto.
        assertNull(Base32Crockford.decode("AU"))
        // Un byte se escribe con dos letras; los bits que sobran tienen que ser cero.
        assertNull(Base32Crockford.decode("01"))
    }
}
