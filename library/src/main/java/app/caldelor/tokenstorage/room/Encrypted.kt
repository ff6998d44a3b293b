/*
 * Row type for the crypto table; the primary key allows one value per key.
 */
package app.caldelor.tokenstorage.room

import android.arch.persistence.room.Entity
import android.arch.persistence.room.PrimaryKey

@Entity(tableName = CRYPTO_TABLE_NAME)
data class Encrypted(
    @PrimaryKey val key: String,
    val value: String
)
