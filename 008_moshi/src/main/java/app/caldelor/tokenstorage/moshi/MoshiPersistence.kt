package app.caldelor.tokenstorage.moshi

import app.caldelor.tokenstorage.persistence.NoRandomAccessPersistence
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import java.io.File

class MoshiPersistence(dir: File, filename: String = "crypto.m.json", moshi: Moshi = Moshi.Builder().build()) : NoRandomAccessPersistence() {

    private var file = File(dir, filename)
    private val adapter: JsonAdapter<Map<String, String>> = moshi.adapter(Types.newParameterizedType(Map::class.java, String::class.java, String::class.java))

    override fun write(data: Map<String, String>) {
        adapter.toJson(data).let { file.writeText(it) }
    }

    override fun read(): Map<String, String> {
        // A missing file means nothing has been stored yet, so an empty map is returned.
        if (!file.exists()) return emptyMap()
        // Throws if the file holds the JSON literal null, since fromJson then returns null.
        return adapter.fromJson(file.readText())!!
    }

    override fun reset() {
        super.reset()
        file.delete()
    }

}
