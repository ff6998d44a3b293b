package app.caldelor.tokenstorage

/**
 * A class to handle persistence
 */
interface Persistence {
    /**
     * Erases the entire store
     */
    fun clearAll()

    /**
     * Erases [key] from the store
     */
    fun clear(key: String)

    /**
     * Save [plaintext] into the store with [key] as the identifier
     */
    fun save(key: String, plaintext: String)

    /**
     * Loads [key] from the store
     * @return [String]? null if not found
     */
    fun load(key: String): String?

    /**
     * Return all the keys currently in use
     * @return [List]<[String]> list of all stored keys, can be empty but must not be null
     */
    fun keys(): List<String>
}
