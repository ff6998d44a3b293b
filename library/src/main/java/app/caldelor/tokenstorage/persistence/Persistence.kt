package app.caldelor.tokenstorage.persistence

/**
 * Persistence
 *
 * Interface that implementations should follow to allow access to datum
 *
 * [keys] shouldn't include any keys used internally only [save]'d keys
 *
 * Methods [clearAll], [clear], [save], [reset] should only effect datum saved using those methods.
 *
 * [contains], [load], and [keys] should be used to access all saved datum from any implementation
 */
interface Persistence {
    /**
     * Clear all datum from storage
     */
    fun clearAll()

    /**
     * Clear datum with [key] from storage
     */
    fun clear(key: String)

    /**
     * Store datum with [key] in storage
     */
    fun save(key: String, encrypted: String)

    /**
     * Load datum with [key] from storage
     */
    fun load(key: String): String?

    /**
     * List of stored keys
     * If none are stored return empty list
     */
    fun keys(): List<String>

    /**
     * If [key] exists in storage return true
     */
    operator fun contains(key: String): Boolean

    /**
     * Clears all persisted data
     */
    fun reset()
}
