/*
 * Pass-through crypto: keys are stored exactly as given, and verify never fails.
 */
package app.caldelor.tokenstorage.keyCrypto

class NoKeyCrypto : KeyCrypto {
    override fun verify() {
    }

    override fun encrypt(plaintext: String): String {
        return plaintext
    }

    override fun decrypt(encrypted: String): String {
        return encrypted
    }
}
