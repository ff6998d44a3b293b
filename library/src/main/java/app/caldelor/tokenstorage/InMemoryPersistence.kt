/*
 * Keeps string values in a map owned by one instance, so clearAll and reset both empty the same
 * map, and keys returns a list copied at call time.
 */
package app.caldelor.tokenstorage

import app.caldelor.tokenstorage.persistence.Persistence

/**
 * Has a [MutableMap] holding the data
 * Loses session on process death
 */
class InMemoryPersistence : Persistence {

    private val map: MutableMap<String, String> = mutableMapOf()

    override fun clearAll() {
        map.clear()
    }

    override fun clear(key: String) {
        map.remove(key)
    }

    override fun save(key: String, plaintext: String) {
        map[key] = plaintext
    }

    override fun load(key: String): String? {
        return map[key]
    }

    /**
     * toList copies the key set, so callers can iterate over the result while the map changes.
     */
    override fun keys(): List<String> {
        return map.keys.toList()
    }

    override fun contains(key: String): Boolean {
        return map.containsKey(key)
    }

    override fun reset() {
        map.clear()
    }
}
