/*
 * Implements Persistence by storing each id and value as an Encrypted row through CryptoDao. The
 * database is built on first use, either in memory or in the named file, and each method makes a
 * single DAO call.
 */
package app.caldelor.tokenstorage.room

import android.arch.persistence.room.Room
import android.content.Context
import app.caldelor.tokenstorage.persistence.Persistence

class RoomPersistence(private val context: Context,
                      private val filename: String = "tokens.db",
                      private val inMemory: Boolean = false) : Persistence {

    /**
     * Lazy, so constructing this class opens no database until a method runs.
     */
    private val db: CryptoDatabase by lazy {
        if (inMemory) {
            // Only the in-memory build allows main-thread queries; file-backed calls must run off
            // the main thread or Room throws.
            Room.inMemoryDatabaseBuilder(context, CryptoDatabase::class.java).allowMainThreadQueries()
                    .build()
        } else {
            Room.databaseBuilder(context, CryptoDatabase::class.java, filename).build()
        }
    }

    override fun clearAll() {
        db.cryptoDao()
                .deleteAll()
    }

    override fun clear(id: String) {
        db.cryptoDao()
                .delete(id)
    }

    /**
     * The REPLACE strategy makes saving an existing id overwrite its value.
     */
    override fun save(id: String, value: String) {
        db.cryptoDao()
                .insert(Encrypted(id, value))
    }

    override fun load(id: String): String? {
        return db.cryptoDao()
                .get(id)
                ?.value
    }

    override fun keys(): List<String> {
        return db.cryptoDao()
                .keys()
    }

    override fun contains(id: String): Boolean {
        return db.cryptoDao()
                .get(id) != null
    }

    /**
     * Same effect as clearAll: every row is deleted.
     */
    override fun reset() {
        db.cryptoDao()
                .deleteAll()
    }
}
