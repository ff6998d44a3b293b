package app.caldelor.tokenstorage.persistence

/**
 * Implementations should store the whole dataset in one location therefore no need of storing datum individually
 */
abstract class NoRandomAccessPersistence : Persistence {

    /**
     * Every change rewrites the whole map, as write requires.
     */
    override fun clearAll() {
        verify()
        data.clear()
        writeToDisk()
    }

    override fun clear(key: String) {
        verify()
        data.remove(key)
        writeToDisk()
    }

    override fun save(key: String, encrypted: String) {
        verify()
        data[key] = encrypted
        writeToDisk()
    }

    override fun load(key: String): String? {
        verify()
        return data[key]
    }

    override fun keys(): List<String> {
        verify()
        return data.keys.toList()
    }

    override fun contains(key: String): Boolean {
        verify()
        return data.containsKey(key)
    }

    /**
     * Reads storage on first access only; later calls use the cached map, so changes made to
     * storage elsewhere are not seen.
     */
    private fun verify() {
        if (!::data.isInitialized) {
            data = read().toMutableMap()
        }
    }

    private fun writeToDisk() {
        write(data)
    }

    private lateinit var data: MutableMap<String, String>

    /**
     * Store map
     *
     * Implementations should handle writing to disk like File or SharedPreferences
     *
     * Implementations should always write entire data not replace or add
     */
    abstract fun write(data: Map<String, String>)

    /**
     * Read map
     *
     * Implementations should handle reading from disk like File or SharedPreferences
     */
    abstract fun read(): Map<String, String>

    /**
     * Clears only the cache and writes nothing; subclasses must also clear their storage. The map
     * stays initialized, so verify will not reread it.
     */
    override fun reset() {
        if (::data.isInitialized) {
            data.clear()
        }
    }
}
