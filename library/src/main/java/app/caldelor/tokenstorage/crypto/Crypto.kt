/*
 * Common contract for string encryption, verification and reset.
 */
package app.caldelor.tokenstorage.crypto

interface Crypto {
    fun encrypt(plaintext: String): String
    fun decrypt(encrypted: String): String
    fun verify()
    fun reset()
}
