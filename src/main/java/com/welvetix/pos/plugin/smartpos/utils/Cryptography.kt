package com.welvetix.pos.plugin.smartpos.utils

import com.welvetix.pos.terminal.TerminalCommandExecutionResult
import java.math.BigInteger
import java.security.KeyFactory
import java.security.MessageDigest
import java.security.SecureRandom
import java.security.spec.RSAPublicKeySpec
import javax.crypto.Cipher
import javax.crypto.spec.SecretKeySpec

/**
 * The PAN working key of one DefineWKPAN (random 3DES key): sent to the host encrypted with the
 * host's RSA public key, then used to encrypt the PAN of the cards read afterwards.
 */
class Cryptography {

    private val workingKey = ByteArray(24).also { SecureRandom().nextBytes(it) }

    /**
     * The working key in hex, as it is encrypted for the DefineWKPAN answer.
     */
    val defineWKPANOutput: String = workingKey.toHex()

    /**
     * hex is the DefineWKPAN input: the one-digit option, the RSA modulus (256 hex digits) and
     * the public exponent (6 hex digits). Returns the key, RSA-encrypted (PKCS#1 v1.5), in hex.
     */
    fun encryptWKPANOutput(hex: String, defineWKPANOutput: String): String {
        val modulus = BigInteger(hex.substring(1, 257), 16)
        val exponent = BigInteger(hex.substring(257, 263), 16)
        val publicKey = KeyFactory.getInstance("RSA").generatePublic(RSAPublicKeySpec(modulus, exponent))
        val cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding")
        cipher.init(Cipher.ENCRYPT_MODE, publicKey)
        return cipher.doFinal(defineWKPANOutput.hexToBytes()).toHex()
    }

    /**
     * 3DES (ECB) of the PAN digits, padded with F to whole 8-byte blocks, in hex.
     */
    fun encryptPan(pan: String): String {
        val block = pan.padEnd((pan.length + 15) / 16 * 16, 'F')
        val cipher = Cipher.getInstance("DESede/ECB/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(workingKey, "DESede"))
        return cipher.doFinal(block.hexToBytes()).toHex()
    }
}

/**
 * SHA-256 of the card PAN, in hex, so the same card always gives the same fingerprint without the
 * PAN being kept. Null when the card data holds no PAN.
 */
fun makeCardFingerprint(cardParameters: String): String? =
    getPanNumber(cardParameters)?.takeIf { it.isNotEmpty() }?.let { pan ->
        MessageDigest.getInstance("SHA-256").digest(pan.toByteArray()).toHex()
    }

/**
 * The get card answer: the card data as read when no working key is defined; otherwise the card
 * data followed by the two-digit length and the hex of the PAN encrypted with the working key.
 */
fun processCryptography(data: String, cryptography: Cryptography?): TerminalCommandExecutionResult {
    val pan = getPanNumber(data)
    if (cryptography == null || pan.isNullOrEmpty()) {
        return TerminalCommandExecutionResult.OK(data)
    }
    val encryptedPan = cryptography.encryptPan(pan)
    return TerminalCommandExecutionResult.OK(data + encryptedPan.length.toString().padStart(2, '0') + encryptedPan)
}

private fun ByteArray.toHex() = joinToString("") { "%02X".format(it) }

private fun String.hexToBytes() = chunked(2).map { it.toInt(16).toByte() }.toByteArray()
