/*
 * Adds reactive streams on top of a TokenStorage built from the given crypto, persistence and key
 * crypto. Reads return Flowables backed by per-key ReplaySubjects, which are created on the first
 * request and seeded with the stored value. Writes, async or Sync, update storage and then push
 * fresh values into any subject already open for that key. Completable methods defer their work
 * until subscription, while the Sync methods run at once on the calling thread.
 */
package app.caldelor.tokenstorage

import app.caldelor.tokenstorage.Optional.Companion.auto
import app.caldelor.tokenstorage.Optional.None
import app.caldelor.tokenstorage.crypto.Crypto
import app.caldelor.tokenstorage.keyCrypto.KeyCrypto
import app.caldelor.tokenstorage.persistence.Persistence

import io.reactivex.BackpressureStrategy
import io.reactivex.Completable
import io.reactivex.Flowable
import io.reactivex.subjects.ReplaySubject

class RxTokenStorage<C : Crypto, P : Persistence, KC : KeyCrypto>(crypto: C, persistence: P, keyCrypto: KC) : CryptoLogging, RxPersistence {
    private val storage = TokenStorage(crypto, persistence, keyCrypto)
    /**
     * Holds one subject per key, added only by load; each replays its last Optional to new
     * subscribers.
     */
    private val loadSubjects = mutableMapOf<String, ReplaySubject<Optional<String>>>()
    /**
     * Works the same way as loadSubjects, but holds whether the key is set.
     */
    private val containSubjects = mutableMapOf<String, ReplaySubject<Boolean>>()
    /**
     * Gets key lists from reload and the clear and reset methods; keys() prepends a fresh snapshot
     * to it.
     */
    private val keysSubject = ReplaySubject.create<List<String>>(1)

    val crypto = storage.crypto
    val persistence = storage.persistence
    val keyCrypto = storage.keyCrypto

    init {
        debug("init with (${crypto.javaClass.simpleName}, ${persistence.javaClass.simpleName}, ${keyCrypto.javaClass.simpleName})")
    }

    override fun clearAll(): Completable {
        fine("clearAll()")
        // The count is read when clearAll is called, not when the Completable runs.
        debug("clearing ${persistence.keys().size} entries")
        // Nothing is cleared until subscription; then every open subject emits None, false or an
        // empty key list.
        return Completable.fromCallable {
            storage.clearAll()
            loadSubjects.forEach { (_, value) -> value.onNext(None) }
            containSubjects.forEach { (_, value) -> value.onNext(false) }
            keysSubject.onNext(listOf())
        }
    }

    override fun clear(key: String): Completable {
        fine("clear($key)")
        debug("clearing ${persistence.keys().size} entries")
        return Completable.fromCallable {
            storage.clear(key)
            reload(key)
        }
    }

    override fun save(key: String, plaintext: String): Completable {
        fine("save($key)")
        return Completable.fromCallable {
            storage.save(key, plaintext)
            // Re-reading after the write means an open load("a") stream emits the value storage
            // now returns, e.g. after save("a", "x").
            reload(key)
        }
    }

    override fun load(key: String): Flowable<Optional<String>> {
        fine("load($key)")
        // Both checks run when load is called, not on subscription.
        crypto.verify()
        keyCrypto.verify()
        // A key seen before reuses its subject, so later subscribers get its last value without
        // another read.
        return if (loadSubjects.containsKey(key)) {
            debug("subject exists")
            // With LATEST backpressure, a slow subscriber gets only the newest value.
            loadSubjects[key]!!.share().toFlowable(BackpressureStrategy.LATEST)
        } else {
            debug("creating subject")
            // The subject is registered before seeding, and the seed is read synchronously here;
            // null from loadString becomes None.
            ReplaySubject.createWithSize<Optional<String>>(1).apply {
                loadSubjects[key] = this
                onNext(auto(loadString(key)))
            }.share().toFlowable(BackpressureStrategy.LATEST)
        }
    }

    override fun keys(): Flowable<List<String>> {
        fine("keys()")
        crypto.verify()
        keyCrypto.verify()
        // startWith puts storage.keys(), read at call time, ahead of the subject's items.
        return keysSubject
                .share()
                .toFlowable(BackpressureStrategy.LATEST)
                .startWith(storage.keys())
    }

    /** Return true if the value exists, regardless of value */
    fun contains(key: String): Flowable<Boolean> {
        fine("contains($key)")
        crypto.verify()
        keyCrypto.verify()
        return if (containSubjects.containsKey(key)) {
            debug("subject exists")
            containSubjects[key]!!.share().toFlowable(BackpressureStrategy.LATEST)
        } else {
            debug("creating subject")
            // Lazily creates and seeds the subject in the same way as load.
            ReplaySubject.createWithSize<Boolean>(1)
                    .apply {
                        containSubjects[key] = this
                        onNext(loadContains(key))
                    }
                    .share().toFlowable(BackpressureStrategy.LATEST)
        }
    }

    /**
     * Reset crypted and persistence.
     *
     * This will delete everything irrecoverable
     */
    fun reset(): Completable {
        fine("reset()")
        return Completable.fromCallable {
            resetSync()
        }
    }

    /**
     * Runs on the calling thread. It pushes None, false and an empty list to every open subject,
     * as clearAll and reset do.
     */
    fun clearAllSync() {
        fine("clearAllSync()")
        storage.clearAll()
        loadSubjects.forEach { (_, value) -> value.onNext(None) }
        containSubjects.forEach { (_, value) -> value.onNext(false) }
        keysSubject.onNext(listOf())
    }

    fun clearSync(key: String) {
        fine("clearSync()")
        storage.clear(key)
        reload(key)
    }

    fun saveSync(key: String, plaintext: String) {
        fine("saveSync($key)")
        storage.save(key, plaintext)
        reload(key)
    }

    /**
     * Reads storage directly; no subject is created or updated.
     */
    fun loadSync(key: String): String? {
        fine("loadSync($key)")
        return storage.load(key)
    }

    fun containsSync(key: String): Boolean {
        fine("containsSync($key)")
        return storage.contains(key)
    }

    fun resetSync() {
        fine("resetSync()")
        // Resets crypto and persistence directly rather than through storage, then pushes the same
        // empty state as clearAllSync.
        crypto.reset()
        persistence.reset()
        loadSubjects.forEach { (_, value) -> value.onNext(None) }
        containSubjects.forEach { (_, value) -> value.onNext(false) }
        keysSubject.onNext(listOf())
    }

    fun wrap(key: String): RxTokenWrapper {
        fine("wrap($key)")
        return RxTokenWrapper(this, key)
    }

    private fun loadContains(key: String): Boolean {
        fine("loadContains($key)")
        return storage.contains(key)
    }

    private fun loadString(key: String): String? {
        fine("loadString($key)")
        return storage.load(key)
    }

    /**
     * Runs after every single-key write; keys never opened through load or contains are skipped by
     * the safe calls.
     */
    private fun reload(key: String) {
        fine("reload($key)")
        loadSubjects[key]?.onNext(auto(loadString(key)))
        containSubjects[key]?.onNext(loadContains(key))
        // The key list is pushed only when keyCrypto does not scramble keys; otherwise keys()
        // subscribers keep their last list.
        if (!keyCrypto.scramblesKeys()) {
            keysSubject.onNext(storage.keys())
        }
    }
}
