/*
 * Persists the whole key-value map as one Java-serialized array of key-value records in a single
 * file. The base class keeps the map in memory, loads it through read on first access, and after
 * each change passes the full map to write, which replaces the file's contents.
 */
package app.caldelor.tokenstorage.persistence

import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.ObjectInputStream
import java.io.ObjectOutputStream
import java.io.Serializable

class BinaryFilePersistence(dir: File, filename: String = "crypto.bin") : NoRandomAccessPersistence() {

    private val file = File(dir, filename)

    override fun write(data: Map<String, String>) {
        ObjectOutputStream(FileOutputStream(file)).use { output ->
            output.writeObject(mapToElements(data))
        }
    }

    override fun read(): Map<String, String> {
        // A missing file means nothing has been saved yet, so an empty map is returned instead of
        // failing.
        if (!file.exists()) return emptyMap()
        ObjectInputStream(FileInputStream(file)).use { input ->
            val stored = input.readObject()
            // A stored object that fails the cast becomes null, which elementsToMap turns into an
            // IOException.
            return elementsToMap(stored as? Array<DataElement>)
        }
    }

    override fun reset() {
        // super.reset empties the in-memory copy, and deleting the file makes later reads find
        // nothing.
        super.reset()
        file.delete()
    }

    private fun mapToElements(data: Map<String, String>): Array<DataElement> {
        return data.entries.map { DataElement(it.key, it.value) }.toTypedArray()
    }

    private fun elementsToMap(data: Array<DataElement>?): Map<String, String> {
        if (data == null) throw IOException("Binary file data corrupted")
        return data.map { Pair(it.key, it.value) }.toMap()
    }

    private data class DataElement(val key: String, val value: String) : Serializable
}
