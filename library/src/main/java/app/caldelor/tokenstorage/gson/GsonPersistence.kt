package app.caldelor.tokenstorage.gson

import app.caldelor.tokenstorage.persistence.NoRandomAccessPersistence
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.io.File

/**
 * A persistence layer using [Gson] to persist data
 *
 * @param dir the location of the file
 * @param filename the name of the file
 * @param gson the instance of gson to use
 */
class GsonPersistence(dir: File, filename: String = "crypto.g.json", private val gson: Gson = Gson()) : NoRandomAccessPersistence() {

    private var file: File = File(dir, filename)

    /**
     * Anonymous subclass keeps Map<String, String> at runtime despite erasure, so Gson can build
     * the map.
     */
    private val typeToken = object : TypeToken<Map<String, String>>() {}

    override fun write(data: Map<String, String>) {
        file.writeText(gson.toJson(data))
    }

    override fun read(): Map<String, String> {
        // No file means nothing was written yet, so read returns an empty map.
        if (!file.exists()) {
            return emptyMap()
        }
        return gson.fromJson(file.readText(), typeToken.type)
    }

    override fun reset() {
        super.reset()
        file.delete()
    }
}
