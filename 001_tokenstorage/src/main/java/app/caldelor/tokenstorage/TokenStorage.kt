package app.caldelor.tokenstorage

/**
 * This takes a crypto and a persistence and handles the encrypt/save, load/decrypt for those layers
 *
 * This class implements [Persistence] as well, but further encrypts/decrypts the data
 */
open class TokenStorage(val crypto: Crypto, val persistence: Persistence) : Persistence {
    /**
     * Erases the entire store
     */
    override fun clearAll() {
        // verify() runs first in every call, so an unready crypto fails before persistence is
        // touched.
        crypto.verify()
        persistence.clearAll()
    }

    /**
     * Erases [key] from the store
     */
    override fun clear(key: String) {
        crypto.verify()
        persistence.clear(key)
    }

    /**
     * Save [plaintext] into the store with [key] as the identifier
     */
    override fun save(key: String, plaintext: String) {
        crypto.verify()
        val encrypted = crypto.encrypt(plaintext)
        persistence.save(key, encrypted)
    }

    /**
     * Loads [key] from the store
     * @return [String]? null if not found
     */
    override fun load(key: String): String? {
        crypto.verify()
        // Missing keys return null without calling decrypt.
        val encrypted = persistence.load(key) ?: return null
        // May also be null when the crypto cannot decrypt.
        return crypto.decrypt(encrypted)
    }

    /**
     * Return all the keys currently in use
     * @return [List]<[String]> list of all stored keys, can be empty but must not be null
     */
    override fun keys(): List<String> {
        crypto.verify()
        // Keys are stored and returned unencrypted.
        return persistence.keys()
    }
}
