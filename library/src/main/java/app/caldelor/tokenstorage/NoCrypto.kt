package app.caldelor.tokenstorage

import app.caldelor.tokenstorage.crypto.Crypto

/**
 * In no way a crypto, return the plaintext
 */
class NoCrypto : Crypto {
    /**
     * Nothing to prepare, so this never throws.
     */
    override fun verify() {}

    override fun encrypt(plaintext: String): String {
        return plaintext
    }

    override fun decrypt(encrypted: String): String {
        // Never null; input is returned unchanged.
        return encrypted
    }

    override fun reset() {}
}
