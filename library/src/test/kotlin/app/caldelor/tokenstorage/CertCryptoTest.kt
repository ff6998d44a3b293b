/*
 * Checks the keystore-backed value cipher and the passphrase key cipher against real files.
 * CertCrypto, in both packages, must find its key again through the stubbed keystore.
 * PassphraseKeyCrypto must hide key names on disk while TokenStorage still lists and reads them by
 * their plain names. install() runs before every test, so the keystore provider is registered
 * before any CertCrypto is built.
 */
package app.caldelor.tokenstorage

import app.caldelor.tokenstorage.crypto.CertCrypto
import app.caldelor.tokenstorage.gson.GsonPersistence
import app.caldelor.tokenstorage.keyCrypto.NoKeyCrypto
import app.caldelor.tokenstorage.keyCrypto.PassphraseKeyCrypto
import app.caldelor.tokenstorage.persistence.BinaryFilePersistence
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.AndroidSecurity
import java.io.File

@RunWith(RobolectricTestRunner::class)
class CertCryptoTest {
    @get:Rule
    val folder = TemporaryFolder()

    private val context = RuntimeEnvironment.getApplication()

    @Before
    fun install() {
        AndroidSecurity.install()
    }

    @Test
    fun certCryptoReadsBackThroughTheKeyFile() {
        TokenStorage(CertCrypto(context), GsonPersistence(folder.root), NoKeyCrypto()).save("a", "token-a")
        val keyFile = File(context.filesDir, "cert-crypto-key")
        // The key file must contain no run of 36 hex digits or dashes, so no plain UUID-shaped
        // text is written there.
        assertFalse(Regex("[0-9a-f-]{36}").containsMatchIn(keyFile.readText()))
        // defaults(context) must reach the same key as CertCrypto(context), because the value
        // saved above has to decrypt.
        val again = TokenStorage(CertCrypto.defaults(context), GsonPersistence(folder.root), NoKeyCrypto())
        assertEquals("token-a", again.load("a"))
        // reset on the storage reaches down to the cipher and deletes its key file, which the next
        // line checks.
        again.reset()
        assertFalse(keyFile.exists())

        // A second cipher named "logged_in" with its own json file. The keystore used here ignores
        // authentication settings, so the LOGGED_IN options cannot block this round trip.
        val loggedIn = CertCrypto(context, "logged_in", options = CertCrypto.Options.LOGGED_IN(false, 30))
        val storage = TokenStorage(loggedIn, GsonPersistence(folder.root, "logged_in.json"), NoKeyCrypto())
        storage.save("b", "token-b")
        assertEquals("token-b", storage.load("b"))
    }

    @Test
    fun topPackageCertCryptoSharesItsKeyByAlias() {
        // Both instances are built from the same name, and verify() runs before each use. The
        // second one decrypting what the first encrypted shows that the key is found again by that
        // name rather than made anew.
        val first = app.caldelor.tokenstorage.CertCrypto("top_package").also { it.verify() }
        val encrypted = first.encrypt("token-a")
        assertNotEquals("token-a", encrypted)
        val second = app.caldelor.tokenstorage.CertCrypto("top_package").also { it.verify() }
        assertEquals("token-a", second.decrypt(encrypted))
    }

    @Test
    fun passphraseKeyCryptoEncryptsKeys() {
        val keyCrypto = PassphraseKeyCrypto(folder.root).also { it.passphrase = "secret" }
        val persistence = BinaryFilePersistence(folder.root)
        TokenStorage(NoCrypto(), persistence, keyCrypto).save("a", "token-a")
        // With encrypted key names, the store holds exactly one entry, and it is not stored under
        // the name "a".
        assertFalse(persistence.contains("a"))
        assertEquals(1, persistence.keys().size)

        val again = TokenStorage(NoCrypto(), BinaryFilePersistence(folder.root),
                                 PassphraseKeyCrypto(folder.root).also { it.passphrase = "secret" })
        // keys() decrypts the stored name back to "a". HashKeyCrypto cannot do this; it throws in
        // TokenStorageTest.
        assertEquals(listOf("a"), again.keys())
        assertEquals("token-a", again.load("a"))
        assertTrue(again.contains("a"))

        // Same files, but no passphrase is set: load must fail with IllegalStateException instead
        // of returning a value.
        val unset = TokenStorage(NoCrypto(), persistence, PassphraseKeyCrypto(folder.root))
        assertThrows(IllegalStateException::class.java) { unset.load("a") }
    }
}
