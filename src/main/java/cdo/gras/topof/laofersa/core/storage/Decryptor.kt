/*
 * Decrypts strings with an Encryption instance built from the Constants key and salt and a fixed
 * IV.
 */
package cdo.gras.topof.laofersa.core.storage

import cdo.gras.topof.laofersa.guengerattisith.Constants
import se.simbio.encryption.Encryption

object Decryptor {

    // All-zero IV
    private val IV = ByteArray(16)

    /**
     * A new Encryption instance is built on every call.
     */
    fun decrypt(source: String): String? {
        return Encryption.getDefault(
            Constants.ENCRYPT_KEY,
            Constants.ENCRYPT_SALT,
            IV
        ).decrypt(source)
    }
}
