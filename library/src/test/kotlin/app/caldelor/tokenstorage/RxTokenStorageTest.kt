/*
 * Checks that RxTokenStorage turns each stored key into streams. load, contains and keys emit the
 * current state on subscribe, then again after each write that touches them. An async save does
 * nothing until its Completable is subscribed. The Sync calls and the one-key wrapper drive the
 * same streams.
 */
package app.caldelor.tokenstorage

import app.caldelor.tokenstorage.keyCrypto.NoKeyCrypto
import app.caldelor.tokenstorage.persistence.InMemoryPersistence
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class RxTokenStorageTest {
    private val persistence = InMemoryPersistence()
    private val storage = RxTokenStorage(NoCrypto(), persistence, NoKeyCrypto())

    @Test
    fun streamsFollowEachChange() {
        persistence.save("b", "2")
        // These streams subscribe before any write, so each first value is the starting state: no
        // "a", and keys holding only the pre-seeded "b".
        val load = storage.load("a").test()
        val contains = storage.contains("a").test()
        val keys = storage.keys().test()

        val save = storage.save("a", "1")
        // Nothing has subscribed to the returned Completable yet, so the value has not been
        // written.
        assertFalse(persistence.contains("a"))
        save.test().assertComplete()
        storage.clear("a").test().assertComplete()
        storage.save("a", "3").blockingAwait()
        // clearAll also removes "b", which is why the keys stream drops to an empty list here, not
        // to ["b"].
        storage.clearAll().blockingAwait()
        storage.save("a", "4").blockingAwait()
        storage.reset().blockingAwait()

        // Seven values per stream: the initial one plus one for each of the six writes. Each load
        // value is unwrapped with get(), which gives null when the key is missing.
        assertEquals(listOf(null, "1", null, "3", null, "4", null), load.values().map { it.get() })
        assertEquals(listOf(false, true, false, true, false, true, false), contains.values())
        assertEquals(
            listOf(listOf("b"), listOf("b", "a"), listOf("b"), listOf("b", "a"), listOf(), listOf("a"), listOf()),
            keys.values()
        )
    }

    @Test
    fun syncCallsAndWrapper() {
        val wrapper = storage.wrap("a")
        val load = wrapper.load().test()
        val isSet = wrapper.isSet().test()
        // saveSync writes at once, and the wrapper's streams still emit for it, as the lists
        // checked at the end show.
        wrapper.saveSync("1")
        assertEquals("1", storage.loadSync("a"))
        assertTrue(wrapper.isSetSync())
        wrapper.clearSync()
        assertNull(wrapper.loadSync())
        wrapper.save("2").blockingAwait()
        assertTrue(storage.containsSync("a"))
        wrapper.clear().blockingAwait()
        storage.saveSync("b", "2")
        storage.clearAllSync()
        assertEquals(emptyList<String>(), persistence.keys())
        storage.saveSync("b", "2")
        storage.resetSync()
        assertFalse(persistence.contains("b"))

        // Saving "b" adds nothing to the "a" streams. clearAllSync and resetSync each add a null
        // (and a false), since they touch every key; that makes the last two entries.
        assertEquals(listOf(null, "1", null, "2", null, null, null), load.values().map { it.get() })
        assertEquals(listOf(false, true, false, true, false, false, false), isSet.values())
    }
}
