/*
 * Pass-through Crypto: encrypt and decrypt return their input unchanged, and verify and reset do
 * nothing.
 */
package app.caldelor.tokenstorage.crypto

class NoCrypto : Crypto {
    override fun encrypt(plaintext: String): String {
        return plaintext
    }

    override fun decrypt(encrypted: String): String {
        return encrypted
    }

    override fun verify() {
        //nothing
    }

    override fun reset() {
        //nothing
    }
}
