/*
 * Stand-in for the Encryption library (se.simbio.encryption), which no registry serves here.
 * Only the members this project calls: AES/CBC with a key derived from key and salt (PBKDF2),
 * Base64 text on the outside. Decryptor reads the offer server's answers with it, and the stub
 * offer server (stubs/server) writes them with it.
 */
package se.simbio.encryption

import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.PBEKeySpec
import javax.crypto.spec.SecretKeySpec

class Encryption private constructor(private val key: SecretKeySpec, private val iv: ByteArray) {

    fun encrypt(text: String): String =
            Base64.getEncoder().encodeToString(cipher(Cipher.ENCRYPT_MODE).doFinal(text.toByteArray()))

    // null when the text is not Base64 or was not encrypted with this key
    fun decrypt(text: String): String? = try {
        String(cipher(Cipher.DECRYPT_MODE).doFinal(Base64.getMimeDecoder().decode(text)))
    } catch (e: Exception) {
        null
    }

    private fun cipher(mode: Int): Cipher {
        val cipher = Cipher.getInstance("AES/CBC/PKCS5Padding")
        cipher.init(mode, key, IvParameterSpec(iv))
        return cipher
    }

    companion object {
        fun getDefault(key: String, salt: String, iv: ByteArray): Encryption {
            val spec = PBEKeySpec(key.toCharArray(), salt.toByteArray(), 1000, 128)
            val secret = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1").generateSecret(spec).encoded
            return Encryption(SecretKeySpec(secret, "AES"), iv)
        }
    }
}
