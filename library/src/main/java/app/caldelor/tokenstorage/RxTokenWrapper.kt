package app.caldelor.tokenstorage

import io.reactivex.Completable
import io.reactivex.Flowable

/**
 * Helper class for getting and setting a single key/value pair
 */
class RxTokenWrapper(private val tokenStorage: RxTokenStorage<*, *, *>, val key: String) : CryptoLogging {

    /** Same as [RxTokenStorage.save] but key is defined by this object */
    fun save(plaintext: String): Completable {
        fine("save()")
        return tokenStorage.save(key, plaintext)
    }

    /** Same as [RxTokenStorage.load] but key is defined by this object */
    fun load(): Flowable<Optional<String>> {
        fine("load()")
        // Every wrapper for this key, and direct RxTokenStorage callers, share one subject, so all
        // of them see the same values.
        return tokenStorage.load(key)
    }

    /** Same as [RxTokenStorage.contains] but key is defined by this object */
    fun isSet(): Flowable<Boolean> {
        fine("isSet()")
        return tokenStorage.contains(key)
    }

    /** Same as [RxTokenStorage.clear] but key is defined by this object */
    fun clear(): Completable {
        fine("clear()")
        return tokenStorage.clear(key)
    }

    /** Same as [RxTokenStorage.clearSync] but key is defined by this object */
    fun clearSync() {
        fine("clearSync()")
        tokenStorage.clearSync(key)
    }

    /** Same as [RxTokenStorage.saveSync] but key is defined by this object */
    fun saveSync(plaintext: String) {
        fine("saveSync()")
        tokenStorage.saveSync(key, plaintext)
    }

    /** Same as [RxTokenStorage.loadSync] but key is defined by this object */
    fun loadSync(): String? {
        // Reads storage directly, without the cached subject.
        fine("loadSync()")
        return tokenStorage.loadSync(key)
    }

    /** Same as [RxTokenStorage.containsSync] but key is defined by this object */
    fun isSetSync(): Boolean {
        fine("isSetSync()")
        return tokenStorage.containsSync(key)
    }

    /**
     * The identity hash and key tell apart log lines from several wrappers over one storage.
     */
    override fun logPrefix(): String {
        return "${this.javaClass.simpleName}{${System.identityHashCode(this)}}[$key] - "
    }
}
