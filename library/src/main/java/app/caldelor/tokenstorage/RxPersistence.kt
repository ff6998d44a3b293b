package app.caldelor.tokenstorage

import io.reactivex.Completable
import io.reactivex.Flowable

/**
 * Writes return Completables that do nothing until subscribed; reads return Flowables that start
 * with the stored state and keep emitting after each change.
 */
interface RxPersistence {

    /**
     * On subscription, it will remove all entries from the Persistence and notify the subscribers of load() and keys() about this change.
     */
    fun clearAll(): Completable

    /**
     * On subscription, it will remove from the Persistence the given key and notify the subscribers of load() with the given key and of keys() about this change
     */
    fun clear(key: String): Completable

    /**
     * On subscription, it will encrypt the given plain text and saves it to the Persistence with the given key. On finish, it will notify the subscribers of load() with the given key about this change and pushes the new key set to the subscribers of keys().
     */
    fun save(key: String, plaintext: String): Completable

    /**
     * Emits the value stored for the given key. Every later change of the current key will also be emitted.
     */
    fun load(key: String): Flowable<Optional<String>>

    /**
     * Emits all present keys
     */
    fun keys(): Flowable<List<String>>
}
