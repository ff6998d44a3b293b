/*
 * Encrypts and decrypts strings with AES keys derived from a passphrase and a salt through
 * AesCbcWithIntegrity. Setting the passphrase derives the keys, using a salt read from or first
 * written to a file, so the passphrase must be set before encrypt or decrypt.
 */
package app.caldelor.tokenstorage.crypto

import app.caldelor.tokenstorage.CryptoLogging
import com.tozny.crypto.android.AesCbcWithIntegrity
import java.io.File
import java.util.UUID

class PassphraseCrypto(private val saltDir: File, private val saltFilename: String = "crypto-salt") : Crypto, CryptoLogging {

    private var secretKeys: AesCbcWithIntegrity.SecretKeys? = null
    var passphrase: String? = null
        /**
         * Assignments are serialized, and an unchanged value returns early, so keys are not
         * derived again on repeated equal assignments.
         */
        @Synchronized
        set(value) {
            debug("passphrase set to ${value.shrink()}")
            debug("secretKeys already at ${secretKeys.shrink()}")
            if (field == value) {
                debug("matches passphrase")
                return
            }
            field = value
            invalidate()
        }
    /**
     * One salt is created and reused across runs, so the same passphrase derives the same keys.
     */
    private val salt: String by lazy {
        fine("salt creation")
        val saltFile = File(saltDir, saltFilename)
        if (saltFile.exists()) {
            debug("salt exists")
            // The salt is written without a newline, so the first line holds the whole UUID.
            saltFile.readLines()[0]
        } else {
            val newSalt = UUID.randomUUID().toString()
            debug("created salt: $newSalt")
            saltFile.writeText(newSalt)
            newSalt
        }
    }

    init {
        fine("init")
    }

    private fun invalidate() {
        fine("invalidate()")
        if (passphrase == null) {
            debug("passphrase null, clearing secretKeys")
            secretKeys = null
        } else {
            debug("creating secretKeys")
            secretKeys = AesCbcWithIntegrity.generateKeyFromPassword(passphrase!!, salt)
            debug("set to $secretKeys")
        }
    }

    override fun encrypt(plaintext: String): String {
        fine("encrypt()")
        // Throws if no passphrase has produced keys yet.
        return AesCbcWithIntegrity.encrypt(plaintext, secretKeys!!)
                .toString()
    }

    override fun decrypt(encrypted: String): String {
        fine("decrypt(${encrypted.shrink()})")
        return String(AesCbcWithIntegrity.decrypt(AesCbcWithIntegrity.CipherTextIvMac(encrypted), secretKeys!!))
    }

    override fun reset() {
        fine("reset()")
        // This instance keeps its cached salt, and only a new instance creates a fresh one.
        File(saltDir, saltFilename).delete()
    }

    override fun verify() {
        fine("verify()")
        if (passphrase == null || secretKeys == null) {
            debug("secretKeys: ${secretKeys.shrink()}, passphrase: ${passphrase.shrink()}")
            throw IllegalStateException("passphrase must be set before use")
        }
        // Catches an empty but non-null passphrase, which passes the first check.
        if (passphrase.isNullOrEmpty()) {
            throw IllegalStateException("passphrase must have content")
        }
    }
}
