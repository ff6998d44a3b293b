/*
 * Binds one plaintext key to a TokenStorage, so callers can save, load, test or clear a single
 * token without repeating the key. Each call forwards to the matching storage method, which does
 * the encryption.
 */
package app.caldelor.tokenstorage

class TokenWrapper(private val tokenStorage: TokenStorage<*, *, *>, val key: String) : CryptoLogging {
    init {
        fine("init")
    }

    fun save(plaintext: String) {
        fine("save(<redacted>)")
        return tokenStorage.save(key, plaintext)
    }

    fun load(): String? {
        fine("load()")
        return tokenStorage.load(key)
    }

    fun isSet(): Boolean {
        fine("isSet()")
        return tokenStorage.contains(key)
    }

    fun clear() {
        fine("clear()")
        tokenStorage.clear(key)
    }

    /**
     * Same as the default prefix, with the bound key added in brackets.
     */
    override fun logPrefix(): String {
        return "[${Thread.currentThread().name}]-${this::class.java.simpleName}{${System.identityHashCode(this)}}[$key] - "
    }
}
