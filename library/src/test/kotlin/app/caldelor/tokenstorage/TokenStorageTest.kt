/*
 * Covers TokenStorage with each value cipher, key cipher and store: encrypted values, round trips
 * across instances and unready passphrases. It also covers the one-key wrapper, hashed key names,
 * log levels, and the top-package classes that keep a salt file in filesDir. A further case uses
 * one TokenStorage as another's Persistence. Most cases use the in-memory store, so the stored
 * form can be read directly and compared with what TokenStorage returns.
 */
package app.caldelor.tokenstorage

import android.util.Log
import app.caldelor.tokenstorage.crypto.PassphraseCrypto
import app.caldelor.tokenstorage.gson.GsonPersistence
import app.caldelor.tokenstorage.keyCrypto.HashKeyCrypto
import app.caldelor.tokenstorage.keyCrypto.NoKeyCrypto
import app.caldelor.tokenstorage.prefs.PreferencesPersistence
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog
import java.io.File
import java.security.GeneralSecurityException
import app.caldelor.tokenstorage.persistence.InMemoryPersistence as Memory

@RunWith(RobolectricTestRunner::class)
class TokenStorageTest {
    @get:Rule
    val folder = TemporaryFolder()

    /**
     * Every call makes a new cipher on the same temporary folder, so two ciphers built in one test
     * share whatever it keeps there. A null passphrase is passed through unchanged.
     */
    private fun passphraseCrypto(passphrase: String?) =
        PassphraseCrypto(folder.root).also { it.passphrase = passphrase }

    @Test
    fun passphraseCryptoStoresEncryptedValues() {
        val persistence = Memory()
        val storage = TokenStorage(passphraseCrypto("secret"), persistence, NoKeyCrypto())
        storage.save("a", "token-a")
        storage.save("b", "token-b")
        assertEquals("token-a", storage.load("a"))
        // The store holds something other than the plain token, so the value is encrypted before
        // it reaches Persistence. The key stays plain under NoKeyCrypto.
        assertNotEquals("token-a", persistence.load("a"))
        assertTrue(storage.contains("b"))
        assertEquals(setOf("a", "b"), storage.keys().toSet())
        storage.clear("a")
        assertNull(storage.load("a"))
        assertFalse(storage.contains("a"))
        storage.clearAll()
        assertEquals(emptyList<String>(), storage.keys())

        // A null and an empty passphrase both count as unset: save must throw
        // IllegalStateException in either case.
        for (passphrase in listOf(null, "")) {
            val unready = TokenStorage(passphraseCrypto(passphrase), Memory(), NoKeyCrypto())
            assertThrows(IllegalStateException::class.java) { unready.save("a", "token-a") }
        }
    }

    @Test
    fun sameSaltAndPassphraseReadBack() {
        TokenStorage(passphraseCrypto("secret"), GsonPersistence(folder.root), NoKeyCrypto()).save("a", "token-a")
        val again = TokenStorage(passphraseCrypto("secret"), GsonPersistence(folder.root), NoKeyCrypto())
        assertEquals("token-a", again.load("a"))
        // A different passphrase on the same files makes load throw GeneralSecurityException
        // rather than return null or a wrong value.
        val wrong = TokenStorage(passphraseCrypto("other"), GsonPersistence(folder.root), NoKeyCrypto())
        assertThrows(GeneralSecurityException::class.java) { wrong.load("a") }
    }

    @Test
    fun tokenWrapperServesOneKey() {
        val wrapper = TokenStorage(NoCrypto(), Memory(), NoKeyCrypto()).wrap("token")
        assertFalse(wrapper.isSet())
        wrapper.save("value")
        assertTrue(wrapper.isSet())
        assertEquals("value", wrapper.load())
        wrapper.clear()
        assertNull(wrapper.load())
    }

    @Test
    fun hashKeyCryptoStoresHashedKeys() {
        val persistence = Memory()
        val storage = TokenStorage(NoCrypto(), persistence, HashKeyCrypto())
        storage.save("a", "token-a")
        // The store holds exactly one key, the hash of "a". A new HashKeyCrypto gives the same
        // string, so the hash needs no shared state between instances.
        assertEquals(listOf(HashKeyCrypto().encrypt("a")), persistence.keys())
        assertFalse(persistence.contains("a"))
        assertEquals("token-a", storage.load("a"))
        assertTrue(storage.contains("a"))
        // Hashes cannot be turned back into names, so keys() is unsupported. load and contains
        // still work by hashing the key they are asked for.
        assertThrows(UnsupportedOperationException::class.java) { storage.keys() }
    }

    @Test
    fun loggingFollowsTheLevel() {
        try {
            CryptoLogging.loggingLevel = CryptoLogging.LogLevel.DEBUG
            // Loading a missing key is enough to log at DEBUG under the tag Crypto.
            TokenStorage(NoCrypto(), Memory(), NoKeyCrypto()).load("a")
            assertTrue(ShadowLog.getLogsForTag("Crypto").any { it.type == Log.DEBUG })
            ShadowLog.clear()
            CryptoLogging.loggingLevel = CryptoLogging.LogLevel.NONE
            TokenStorage(NoCrypto(), Memory(), NoKeyCrypto()).load("a")
            assertTrue(ShadowLog.getLogsForTag("Crypto").isEmpty())
            CryptoLogging.loggingLevel = CryptoLogging.LogLevel.ALL
            TokenStorage(passphraseCrypto("secret"), Memory(), NoKeyCrypto()).save("a", "token-a")
            // Even at ALL, no Crypto log message may contain the plaintext token.
            assertFalse(ShadowLog.getLogsForTag("Crypto").any { it.msg.contains("token-a") })
        } finally {
            // The level is global, so it is set back to NONE even when an assertion fails, leaving
            // other tests' logging unchanged.
            CryptoLogging.loggingLevel = CryptoLogging.LogLevel.NONE
        }
    }

    @Test
    fun topPackageCryptoAndPersistenceServeTokenStorage() {
        val context = RuntimeEnvironment.getApplication()
        // This PassphraseCrypto takes a Context and keeps a crypto-salt file in filesDir. reset on
        // the storage deletes that file together with the stored values.
        val crypto = app.caldelor.tokenstorage.PassphraseCrypto(context).also { it.passphrase = "secret" }
        // Unqualified, this is the InMemoryPersistence of this package, not the one imported as
        // Memory.
        val persistence = InMemoryPersistence()
        val storage = TokenStorage(crypto, persistence, NoKeyCrypto())
        storage.save("a", "token-a")
        assertNotEquals("token-a", persistence.load("a"))
        assertEquals("token-a", storage.load("a"))
        val salt = File(context.filesDir, "crypto-salt")
        assertTrue(salt.exists())
        storage.reset()
        assertFalse(salt.exists())
        assertFalse(persistence.contains("a"))
    }

    @Test
    fun preferencesPersistenceReadsBackThroughNoCrypto() {
        val context = RuntimeEnvironment.getApplication()
        // Each check builds a fresh PreferencesPersistence, so it sees what the preferences hold,
        // not one instance's state.
        TokenStorage(NoCrypto(), PreferencesPersistence(context), NoKeyCrypto()).save("a", "token-a")
        val again = TokenStorage(NoCrypto(), PreferencesPersistence(context), NoKeyCrypto())
        assertEquals("token-a", again.load("a"))
        again.save("b", "token-b")
        again.clear("a")
        assertEquals(listOf("b"), PreferencesPersistence(context).keys())
        again.reset()
        assertEquals(emptyList<String>(), PreferencesPersistence(context).keys())
    }

    @Test
    fun tokenStorageIsThePersistenceOfAnother() {
        val inner = TokenStorage(passphraseCrypto("secret"), Memory(), NoKeyCrypto())
        // The inner storage serves as the outer one's Persistence. The outer storage hashes the
        // key, and the inner one encrypts the value.
        val outer = TokenStorage(NoCrypto(), inner, HashKeyCrypto())
        outer.save("a", "token-a")
        assertEquals("token-a", outer.load("a"))
        val hashed = HashKeyCrypto().encrypt("a")
        // inner.keys() works because the inner storage uses NoKeyCrypto. It returns the hashed
        // name as a plain key.
        assertEquals(listOf(hashed), inner.keys())
        assertEquals("token-a", inner.load(hashed))
        // The inner storage's own persistence holds the encrypted form, so the value is encrypted
        // only once, by the inner layer.
        assertNotEquals("token-a", inner.persistence.load(hashed))
    }
}
