/*
 * Encrypts and decrypts strings with AES keys derived from a passphrase and a salt stored in a
 * file under the app's files directory. Setting passphrase derives the keys at once, which reads
 * or creates the salt on first use. After that, verify checks that the keys exist, and encrypt and
 * decrypt use them.
 */
package app.caldelor.tokenstorage

import android.content.Context
import app.caldelor.tokenstorage.crypto.Crypto
import com.tozny.crypto.android.AesCbcWithIntegrity
import java.io.File
import java.util.UUID

/**
 * A crypto that uses a single passphrase to encrypt/decrypt data,
 * takes Context and the filename to save the salt in
 */
class PassphraseCrypto(private val context: Context, private val saltFilename: String = "crypto-salt") : Crypto {
    private var secretKeys: AesCbcWithIntegrity.SecretKeys? = null
    /**
     * Read once per instance: either the first line of the existing file, or a new random UUID
     * that is written to it.
     */
    private val salt: String by lazy {
        val saltFile = File(context.filesDir, saltFilename)
        if (saltFile.exists()) {
            saltFile.readLines()[0]
        }
        else {
            val uuid = UUID.randomUUID().toString()
            saltFile.writeText(uuid)
            uuid
        }
    }

    /**
     * The passphrase must be set before first use from the app
     */
    var passphrase: String? = null
        set(value) {
            field = value
            // Deriving here means a null passphrase clears the keys, so encrypt and decrypt would
            // throw until a new one is set.
            invalidate()
        }

    private fun invalidate() {
        val passphrase = this.passphrase
        if (passphrase == null) {
            secretKeys = null
        }
        else {
            secretKeys = AesCbcWithIntegrity.generateKeyFromPassword(passphrase, salt)
        }
    }

    override fun encrypt(plaintext: String): String {
        return AesCbcWithIntegrity.encrypt(plaintext, secretKeys!!).toString()
    }

    override fun decrypt(encrypted: String): String {
        val mac = AesCbcWithIntegrity.CipherTextIvMac(encrypted)
        return String(AesCbcWithIntegrity.decrypt(mac, secretKeys!!))
    }

    override fun verify() {
        if (passphrase == null || secretKeys == null) {
            throw IllegalStateException("passphrase must be set before use")
        }
        if (passphrase.isNullOrEmpty()) {
            throw IllegalStateException("passphrase must have content")
        }
    }

    override fun reset() {
        File(context.filesDir, saltFilename).delete()
    }
}
