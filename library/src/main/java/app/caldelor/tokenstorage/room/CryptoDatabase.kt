/*
 * Room database, schema version 1, holding only the Encrypted table and exposing its DAO.
 */
package app.caldelor.tokenstorage.room

import android.arch.persistence.room.Database
import android.arch.persistence.room.RoomDatabase

@Database(entities = [Encrypted::class], version = 1)
abstract class CryptoDatabase : RoomDatabase() {
    abstract fun cryptoDao(): CryptoDao
}
