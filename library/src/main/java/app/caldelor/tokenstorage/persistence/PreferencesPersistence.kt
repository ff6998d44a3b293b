/*
 * Stores each key as a string entry in a private SharedPreferences file named by filename. Writes
 * use apply, so they update the in-memory preferences at once and reach disk asynchronously.
 */
package app.caldelor.tokenstorage.persistence

import android.content.Context

class PreferencesPersistence(private val context: Context, filename: String = "tokens.prefs") : Persistence {

    private val sharedPrefs = context.getSharedPreferences(filename, Context.MODE_PRIVATE)

    override fun clearAll() {
        sharedPrefs.edit().clear().apply()
    }

    override fun clear(key: String) {
        sharedPrefs.edit().remove(key).apply()
    }

    override fun save(key: String, encrypted: String) {
        sharedPrefs.edit().putString(key, encrypted).apply()
    }

    override fun load(key: String): String? {
        return sharedPrefs.getString(key, null)
    }

    override fun keys(): List<String> {
        // Lists every entry in the preferences file, including any not written through save.
        return sharedPrefs.all.keys.toList()
    }

    override fun contains(key: String) = sharedPrefs.contains(key)

    override fun reset() {
        sharedPrefs.edit().clear().apply()
    }
}
