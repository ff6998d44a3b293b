/*
 * Encrypts and decrypts keys with a password-based cipher. Setting passphrase rebuilds the key and
 * cipher, and each call inits the cipher with a salt kept in a file in saltDir. Encrypt and
 * decrypt need a passphrase to have been set, so verify should be called first.
 */
package app.caldelor.tokenstorage.keyCrypto

import android.util.Base64
import app.caldelor.tokenstorage.CryptoLogging
import java.io.File
import java.util.UUID
import javax.crypto.Cipher
import javax.crypto.SecretKey
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec
import javax.crypto.spec.PBEParameterSpec

class PassphraseKeyCrypto(private val saltDir: File, private val saltFilename: String = "key-crypto-salt") : KeyCrypto, CryptoLogging {

    private val ALGORITHM = "PBEWithMD5AndDES"
    private var key: SecretKey? = null
    private var cipher: Cipher? = null
    var passphrase: String? = null
        /**
         * The setter is synchronized, and invalidate runs after the field is assigned so it reads
         * the new value.
         */
        @Synchronized set(value) {
            fine("passphrase set")
            field = value
            invalidate()
        }
    /**
     * Built on first encrypt or decrypt, then reused. Only the first line of an existing file is
     * read, so every instance on that directory shares the salt.
     */
    private val salt: String by lazy {
        fine("salt creation")
        val saltFile = File(saltDir, saltFilename)
        if (saltFile.exists()) {
            debug("salt exists")
            saltFile.readLines()[0]
        } else {
            val newSalt = UUID.randomUUID().toString()
            debug("created salt: $newSalt")
            saltFile.writeText(newSalt)
            newSalt
        }
    }

    init {
        fine("init with ($saltDir, $saltFilename)")
    }

    private fun invalidate() {
        fine("invalidate()")
        if (passphrase == null) {
            key = null
            cipher = null
        } else {
            debug("creating secretKeys")
            val keyFactory = SecretKeyFactory.getInstance(ALGORITHM)
            key = keyFactory.generateSecret(PBEKeySpec(passphrase!!.toCharArray()))
            cipher = Cipher.getInstance(ALGORITHM)
        }
    }

    override fun encrypt(plaintext: String): String {
        fine("encrypt($plaintext)")
        val plain = plaintext.toByteArray()
        // The salt and the iteration count of 20 must match those in decrypt, or stored keys
        // cannot be read back.
        cipher!!.init(Cipher.ENCRYPT_MODE, key, PBEParameterSpec(salt.toByteArray(), 20))
        return String(Base64.encode(cipher!!.doFinal(plain), Base64.NO_WRAP))
    }

    override fun decrypt(encrypted: String): String {
        fine("decrypt($encrypted)")
        // Input must be the unwrapped Base64 that encrypt produced.
        val data = Base64.decode(encrypted, Base64.NO_WRAP)
        cipher!!.init(Cipher.DECRYPT_MODE, key, PBEParameterSpec(salt.toByteArray(), 20))
        return String(cipher!!.doFinal(data))
    }

    override fun verify() {
        fine("verify()")
        // A null passphrase is caught here first. An empty one passes this check, because
        // invalidate still builds a key from it.
        if (passphrase == null || key == null) {
            throw IllegalStateException("passphrase must be set before use")
        }
        if (passphrase.isNullOrEmpty()) {
            throw IllegalStateException("passphrase must have content")
        }
    }
}
