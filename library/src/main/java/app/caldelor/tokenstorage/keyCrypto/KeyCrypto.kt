/*
 * Contract for turning storage keys into their stored form and back.
 */
package app.caldelor.tokenstorage.keyCrypto

interface KeyCrypto {
    fun scramblesKeys(): Boolean = false

    fun verify()

    fun encrypt(plaintext: String): String

    fun decrypt(encrypted: String): String
}
