package app.caldelor.tokenstorage.prefs

import android.content.Context
import android.content.SharedPreferences
import app.caldelor.tokenstorage.persistence.Persistence

/**
 * Persistence that stores keys and their values in a shared preferences file
 */
class PreferencesPersistence(context: Context, filename: String = "tokens.prefs") : Persistence {

    private val sharedPrefs: SharedPreferences = context.getSharedPreferences(filename, Context.MODE_PRIVATE)

    override fun clearAll() {
        sharedPrefs.edit().clear().apply()
    }

    /**
     * Clear data for [key]
     */
    override fun clear(key: String) {
        // A null value removes the key, so load returns null and keys() omits it.
        sharedPrefs.edit().putString(key, null).apply()
    }

    /**
     * Save [plaintext] to disk
     */
    override fun save(
        key: String,
        plaintext: String
    ) {
        // apply() updates memory at once and writes to disk later, so load sees the value
        // immediately.
        sharedPrefs.edit().putString(key, plaintext).apply()
    }

    /**
     * Load data from disk
     */
    override fun load(key: String): String? {
        return sharedPrefs.getString(key, null)
    }

    override fun keys(): List<String> {
        // Lists every key in the file, whatever its value type.
        return sharedPrefs.all.keys.toList()
    }

    override fun contains(key: String) = sharedPrefs.contains(key)

    override fun reset() {
        sharedPrefs.edit().clear().apply()
    }
}
