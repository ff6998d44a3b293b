/*
 * Keeps a string-to-string map as JSON in one file: each write replaces the whole file and each
 * read parses all of it back.
 */
package app.caldelor.tokenstorage.moshi

import app.caldelor.tokenstorage.persistence.NoRandomAccessPersistence
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import java.io.File

/**
 * A basic persistence implementation that uses Moshi to write out to a file
 */
class MoshiPersistence(dir: File, filename: String = "crypto.m.json", moshi: Moshi = Moshi.Builder().build()) : NoRandomAccessPersistence() {
    private var file = File(dir, filename)
    /**
     * Built once, so every read and write reuses the same adapter.
     */
    private val adapter: JsonAdapter<Map<String, String>> = moshi.adapter(Types.newParameterizedType(Map::class.java, String::class.java, String::class.java))

    override fun write(data: Map<String, String>) {
        file.writeText(adapter.toJson(data))
    }

    override fun read(): Map<String, String> {
        return if (file.exists()) {
            adapter.fromJson(file.readText())!!
        } else {
            // A missing file, as before any write or after reset, reads as an empty map.
            emptyMap()
        }
    }

    override fun reset() {
        super.reset()
        // Runs after the base class's reset.
        file.delete()
    }
}
