/*
 * Tests the card helpers that read PAN, expiry and brand from a terminal get-card answer, the card
 * fingerprint, and the Cryptography working-key steps. cardData builds a 342-character answer with
 * each field written at its fixed offset. The crypto test sends a working key out under a freshly
 * made RSA host key. It then checks that processCryptography appends the PAN encrypted under that
 * key after the unchanged card data.
 */
package com.welvetix.pos.plugin.smartpos.utils

import com.welvetix.pos.service.report.DateParameters
import com.welvetix.pos.terminal.TerminalCommandExecutionResult
import com.welvetix.pos.type.CardBrand
import java.security.KeyPairGenerator
import java.security.MessageDigest
import java.security.interfaces.RSAPublicKey
import javax.crypto.Cipher
import javax.crypto.spec.SecretKeySpec
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CardDataTest {

    /** Get card answer laid out as the terminal gives it: track 2 at 87, PAN at 233, expiry at 301. */
    private fun cardData(pan: String, expiry: String = "281231", track2: String = "5111111111111118=2805101") =
        StringBuilder(" ".repeat(342)).apply {
            // Track 2 is stored as a two-digit length followed by the data. The default
            // "5111111111111118=2805101" has 24 characters, so "24" plus the data fills offsets 87
            // to 112.
            val t2 = track2.length.toString().padStart(2, '0') + track2
            replace(87, 87 + t2.length, t2)
            // A 16-digit PAN becomes "16" plus the digits at offset 233. An empty PAN leaves just
            // "00".
            val p = pan.length.toString().padStart(2, '0') + pan
            replace(233, 233 + p.length, p)
            // The expiry is six characters with no length prefix: "281231" gives year 28, month
            // 12, day 31.
            replace(301, 307, expiry)
        }.toString()

    /**
     * Upper-case hex, two characters per byte.
     */
    private fun ByteArray.hex() = joinToString("") { "%02X".format(it) }
    /**
     * The reverse of hex(): each pair of hex digits becomes one byte.
     */
    private fun String.bytes() = chunked(2).map { it.toInt(16).toByte() }.toByteArray()

    @Test
    fun panAndExpiryComeFromTheirFieldsOrElseFromTrack2() {
        // With the PAN field filled, "281231" is read as DateParameters(31, 12, 28), that is day,
        // month, year.
        assertEquals("4111111111111111", getPanNumber(cardData("4111111111111111")))
        assertEquals(DateParameters(31, 12, 28), getExpirationDate(cardData("4111111111111111")))

        // With an empty PAN and an expiry of "000000", both come from track 2. The PAN is the part
        // before '=', and "2805" after it gives year 28 and month 5, with day 0.
        assertEquals("5111111111111118", getPanNumber(cardData("", expiry = "000000")))
        assertEquals(DateParameters(0, 5, 28), getExpirationDate(cardData("", expiry = "000000")))
    }

    @Test
    fun brandIsTakenFromTheBinWithNarrowPrefixesFirst() {
        assertEquals(CardBrand.VISA, getCardBrand("4111111111111111"))
        // This BIN starts with 4 like the VISA case, yet it is expected as ELO, so the narrower
        // prefix has to win.
        assertEquals(CardBrand.ELO, getCardBrand("4389351234567890"))
        assertEquals(CardBrand.AMERICAN_EXPRESS, getCardBrand("371234567890123"))
        assertEquals(CardBrand.UNKNOWN, getCardBrand(""))
    }

    @Test
    fun fingerprintIsTheSha256OfThePanAndNullWithoutPan() {
        // The expected value is the upper-case hex SHA-256 of the PAN's characters.
        val expected = MessageDigest.getInstance("SHA-256").digest("4111111111111111".toByteArray()).hex()
        assertEquals(expected, makeCardFingerprint(cardData("4111111111111111")))
        // With both the PAN field and track 2 empty there is nothing to hash, so the result is
        // null.
        assertNull(makeCardFingerprint(cardData("", track2 = "")))
    }

    @Test
    fun workingKeyGoesOutUnderTheHostKeyAndEncryptsThePanAfterTheCardData() {
        val hostKeys = KeyPairGenerator.getInstance("RSA").apply { initialize(1024) }.generateKeyPair()
        val publicKey = hostKeys.public as RSAPublicKey
        // The RSA modulus is padded to 256 hex characters (128 bytes for a 1024-bit key) and the
        // exponent to 6.
        val input = "2" + publicKey.modulus.toString(16).padStart(256, '0') + publicKey.publicExponent.toString(16).padStart(6, '0')
        val cryptography = Cryptography()

        val answer = cryptography.encryptWKPANOutput(input, cryptography.defineWKPANOutput)
        val rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding").apply { init(Cipher.DECRYPT_MODE, hostKeys.private) }
        // Decrypting the answer with the private key must give back the working key's hex.
        assertEquals(cryptography.defineWKPANOutput, rsa.doFinal(answer.bytes()).hex())

        val data = cardData("4111111111111111")
        val output = (processCryptography(data, cryptography) as TerminalCommandExecutionResult.OK).output
        assertEquals(data, output.substring(0, 342))
        // The two characters "16" follow the untouched 342-character card data.
        assertEquals("16", output.substring(342, 344))
        val des = Cipher.getInstance("DESede/ECB/NoPadding")
            .apply { init(Cipher.DECRYPT_MODE, SecretKeySpec(cryptography.defineWKPANOutput.bytes(), "DESede")) }
        // The rest, decrypted with the working key as a DESede key in ECB mode without padding,
        // gives back the PAN digits read as hex bytes.
        assertEquals("4111111111111111", des.doFinal(output.substring(344).bytes()).hex())

        // Without a Cryptography the card data comes back unchanged as OK.
        assertEquals(TerminalCommandExecutionResult.OK(data), processCryptography(data, null))
    }
}
