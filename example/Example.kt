/*
 * Writes two tokens through one TokenStorage, prints the start of the stored file, then reads both
 * tokens back through a second TokenStorage built the same way. The second instance has only the
 * files and the passphrase in common with the first.
 */
package app.caldelor.tokenstorage.example

import app.caldelor.tokenstorage.TokenStorage
import app.caldelor.tokenstorage.crypto.PassphraseCrypto
import app.caldelor.tokenstorage.gson.GsonPersistence
import app.caldelor.tokenstorage.keyCrypto.HashKeyCrypto
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * Composes a TokenStorage as an app would, on Robolectric as the Android host, and reads the tokens
 * back through a new one on the same files. Run it with the command in the README.
 */
@RunWith(RobolectricTestRunner::class)
class Example {
    private val filesDir = RuntimeEnvironment.getApplication().filesDir

    /**
     * Builds a new storage on every call. The passphrase must be set before any save or load;
     * TokenStorageTest shows that a null or empty passphrase makes save throw
     * IllegalStateException.
     */
    private fun open(): TokenStorage<PassphraseCrypto, GsonPersistence, HashKeyCrypto> {
        val crypto = PassphraseCrypto(filesDir)
        crypto.passphrase = "correct horse battery staple"
        return TokenStorage(crypto, GsonPersistence(filesDir), HashKeyCrypto())
    }

    @Test
    fun run() {
        val access = "eyJhbGciOiJIUzI1NiJ9.access"
        val refresh = "r-0a1b2c3d4e5f"
        val storage = open()
        storage.save("access", access)
        // The wrapper is bound to the key "refresh", so this call stores the same entry that
        // save("refresh", refresh) would.
        storage.wrap("refresh").save(refresh)
        println("stored:  access=$access refresh=$refresh")
        // Prints at most the first 120 characters of crypto.g.json from filesDir, so the stored
        // text can be compared with the plain tokens above. readText throws if that file does not
        // exist.
        println("on disk: " + filesDir.resolve("crypto.g.json").readText().take(120) + "...")

        // A fresh instance on the same filesDir and with the same passphrase, so the values
        // printed next must come from the files.
        val reopened = open()
        println("read:    access=${reopened.load("access")} refresh=${reopened.wrap("refresh").load()}")
    }
}
