/*
 * Keeps saved values in a plain mutable map that lives only as long as this object, so nothing
 * survives a restart; clearAll and reset both just empty it.
 */
package app.caldelor.tokenstorage.persistence

class InMemoryPersistence : Persistence {

    private val map = mutableMapOf<String, String>()

    override fun clearAll() {
        map.clear()
    }

    override fun clear(key: String) {
        map.remove(key)
    }

    override fun save(key: String, encrypted: String) {
        map[key] = encrypted
    }

    override fun load(key: String): String? {
        return map[key]
    }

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
