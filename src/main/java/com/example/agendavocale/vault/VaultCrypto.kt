/*
 * Encrypts and decrypts text with AES-GCM under a 256-bit key that PBKDF2 with HMAC-SHA256 derives
 * from a PIN and a salt. The Base64 helpers store the bytes as strings. To rebuild the key,
 * deriveKey needs the same pin, salt and iteration count. Each encrypt call draws a fresh IV,
 * which has to be stored next to the ciphertext and passed back to decrypt.
 */
package com.example.agendavocale.vault

import android.util.Base64
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.SecretKey
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.PBEKeySpec
import javax.crypto.spec.SecretKeySpec

object VaultCrypto {

    // Deriva una chiave AES da PIN+salt (PBKDF2)
    fun deriveKey(pin: String, salt: ByteArray, iter: Int): SecretKey {
        val spec = PBEKeySpec(pin.toCharArray(), salt, iter, 256)
        val factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
        val keyBytes = factory.generateSecret(spec).encoded
        return SecretKeySpec(keyBytes, "AES")
    }

    // AES-GCM encrypt -> ritorna (iv, ciphertext)
    fun encrypt(plain: String, key: SecretKey): Pair<ByteArray, ByteArray> {
        val iv = randomBytes(12) // GCM consigliato 12 bytes
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, key, GCMParameterSpec(128, iv))
        // The result holds the ciphertext followed by the 128-bit authentication tag, which
        // decrypt verifies.
        val ct = cipher.doFinal(plain.toByteArray(Charsets.UTF_8))
        return iv to ct
    }

    // Ritorna null se la decifratura fallisce
    fun decrypt(iv: ByteArray, ct: ByteArray, key: SecretKey): String? {
        return try {
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            cipher.init(Cipher.DECRYPT_MODE, key, GCMParameterSpec(128, iv))
            String(cipher.doFinal(ct), Charsets.UTF_8)
        } catch (_: Exception) {
            null
        }
    }

    fun randomBytes(size: Int): ByteArray =
        ByteArray(size).also { SecureRandom().nextBytes(it) }

    fun encode(data: ByteArray): String =
        Base64.encodeToString(data, Base64.NO_WRAP)

    /**
     * Throws IllegalArgumentException when the input is not valid Base64.
     */
    fun decode(data: String): ByteArray =
        Base64.decode(data, Base64.NO_WRAP)
}
