/*
 * Turns a key into a one-way hash. A fixed suffix is added to the key, the result is hashed with
 * SHA-256 and written out as text. The same key always maps to the same stored name, and that name
 * can never be turned back into the key.
 */
package app.caldelor.tokenstorage.keyCrypto

import java.security.MessageDigest
import kotlin.experimental.and

class HashKeyCrypto : KeyCrypto {
    /**
     * Returns true so callers know that stored keys differ from the keys they were given.
     */
    override fun scramblesKeys(): Boolean {
        return true
    }

    override fun verify() {
    }

    override fun encrypt(plaintext: String): String {
        val digest = MessageDigest.getInstance("SHA256")
        digest.reset()
        digest.update("${plaintext}_token_key".toByteArray())
        val messageDigest = digest.digest()

        val hexStr = StringBuilder()
        for (byt in messageDigest) {
            // the mask is applied as a signed byte, so the resulting key format depends on it
            hexStr.append(Integer.toString((byt.and(0xff.toByte())) + 0x100, 16).substring(1))
        }
        return hexStr.toString()
    }

    /**
     * Always throws because a hash cannot be reversed, so callers must never need the original key
     * back.
     */
    override fun decrypt(encrypted: String): Nothing {
        throw UnsupportedOperationException("HashKeyCrypto can not unhash strings")
    }

}
