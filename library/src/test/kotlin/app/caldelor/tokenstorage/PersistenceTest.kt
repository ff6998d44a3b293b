/*
 * Runs one shared contract against every Persistence. Whatever one instance saves or clears must
 * be visible to a fresh instance on the same storage. reset must leave later instances with no
 * keys. Room runs on a worker thread, and once more in memory.
 */
package app.caldelor.tokenstorage

import app.caldelor.tokenstorage.gson.GsonPersistence
import app.caldelor.tokenstorage.moshi.MoshiPersistence
import app.caldelor.tokenstorage.persistence.BinaryFilePersistence
import app.caldelor.tokenstorage.persistence.Persistence
import app.caldelor.tokenstorage.persistence.PreferencesPersistence
import app.caldelor.tokenstorage.room.RoomPersistence
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.util.concurrent.Executors

@RunWith(RobolectricTestRunner::class)
class PersistenceTest {
    @get:Rule
    val folder = TemporaryFolder()

    /**
     * What one instance saves, a new one reads; clear and reset last.
     */
    private fun checkReadBack(create: () -> Persistence) {
        // "c" is saved and then cleared before this instance is dropped, so a cleared key must not
        // come back in the next instance's keys().
        create().apply {
            save("a", "1")
            save("b", "2")
            save("c", "3")
            clear("c")
        }
        val again = create()
        assertEquals("1", again.load("a"))
        assertTrue("b" in again)
        assertEquals(setOf("a", "b"), again.keys().toSet())
        again.clear("a")
        // A third instance, created after the clear, must already see it. So clear must have
        // reached storage by the time it returns.
        assertNull(create().load("a"))
        // After reset on one instance, every later instance must find no "b", and keys() must give
        // an empty list, not null.
        again.reset()
        assertFalse("b" in create())
        assertEquals(emptyList<String>(), create().keys())
    }

    @Test
    fun fileStoresReadBack() {
        checkReadBack { BinaryFilePersistence(folder.root) }
        checkReadBack { GsonPersistence(folder.root) }
        checkReadBack { MoshiPersistence(folder.root) }
        // Each store ends its run emptied by reset, since checkReadBack finishes with it.
        checkReadBack { PreferencesPersistence(RuntimeEnvironment.getApplication()) }
    }

    @Test
    fun roomReadsBackOffTheMainThread() {
        val context = RuntimeEnvironment.getApplication()
        val executor = Executors.newSingleThreadExecutor()
        try {
            // Runs on a worker thread because Room by default refuses database access on the main
            // thread. get() waits for the check and rethrows any assertion failure wrapped in
            // ExecutionException, so a failed check still fails the test.
            executor.submit { checkReadBack { RoomPersistence(context) } }.get()
        } finally {
            executor.shutdown()
        }
        // The in-memory database is used directly on the test thread. keys() listing only "a"
        // shows that this store starts empty.
        val memory = RoomPersistence(context, inMemory = true)
        memory.save("a", "1")
        assertEquals("1", memory.load("a"))
        assertEquals(listOf("a"), memory.keys())
    }
}
