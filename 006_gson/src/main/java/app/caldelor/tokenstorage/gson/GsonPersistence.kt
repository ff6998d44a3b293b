package app.caldelor.tokenstorage.gson

import app.caldelor.tokenstorage.persistence.NoRandomAccessPersistence

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.google.gson.stream.JsonWriter

import java.io.File
import java.io.FileReader
import java.io.FileWriter

class GsonPersistence(dir: File, filename: String = "crypto.json", private val gson: Gson = Gson()) :
    NoRandomAccessPersistence() {

    private var file = File(dir, filename)
    /**
     * The anonymous subclass keeps the Map<String, String> type past erasure, so Gson reads values
     * back as strings.
     */
    private val typeToken = object : TypeToken<Map<String, String>>() {}

    override fun write(data: Map<String, String>) {
        // FileWriter truncates, so each write replaces the whole file.
        JsonWriter(FileWriter(file)).use { writer ->
            gson.toJson(data, typeToken.type, writer)
        }
    }

    override fun read(): Map<String, String> {
        // A missing file means nothing was stored yet.
        if (!file.exists()) return emptyMap()

        return gson.fromJson(FileReader(file), typeToken.type)
    }

}
