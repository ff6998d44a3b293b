package app.caldelor.tokenstorage

/**
 * A class to handle encryption and decryption
 */
interface Crypto {
    /**
     * Checks whether the crypto is ready for use
     */
    fun verify()

    /**
     * Encrypts [plaintext]
     */
    fun encrypt(plaintext: String): String

    /**
     * Decrypts [encrypted]
     * @return [String]?, null if unsuccessful
     */
    fun decrypt(encrypted: String): String?
}
