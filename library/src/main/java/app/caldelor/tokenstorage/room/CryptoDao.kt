/*
 * Room data access for one string key/value table, whose name and columns come from these
 * constants, shared with the Encrypted entity. Insert replaces the row on a duplicate key, and get
 * returns null when the key is absent.
 */
package app.caldelor.tokenstorage.room

import android.arch.persistence.room.Dao
import android.arch.persistence.room.Insert
import android.arch.persistence.room.OnConflictStrategy
import android.arch.persistence.room.Query

const val CRYPTO_TABLE_NAME = "crypto"
const val CRYPTO_KEY = "key"
const val CRYPTO_VALUE = "value"

@Dao
interface CryptoDao {

    @Query("SELECT * FROM $CRYPTO_TABLE_NAME WHERE $CRYPTO_KEY = :key")
    fun get(key: String): Encrypted?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(encrypted: Encrypted)

    @Query("DELETE FROM $CRYPTO_TABLE_NAME WHERE $CRYPTO_KEY = :key")
    fun delete(key: String)

    /**
     * With no ORDER BY, the order of keys is not guaranteed.
     */
    @Query("SELECT $CRYPTO_KEY FROM $CRYPTO_TABLE_NAME")
    fun keys(): List<String>

    @Query("DELETE FROM $CRYPTO_TABLE_NAME")
    fun deleteAll()
}
