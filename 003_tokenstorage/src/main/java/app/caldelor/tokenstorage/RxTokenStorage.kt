package app.caldelor.tokenstorage

import app.caldelor.tokenstorage.crypto.Crypto
import app.caldelor.tokenstorage.persistence.Persistence
import io.reactivex.BackpressureStrategy
import io.reactivex.Completable
import io.reactivex.Flowable
import io.reactivex.ObservableSource
import io.reactivex.subjects.ReplaySubject

/**
 * Storage to encrypt and save an arbitrary number of strings
 */
class RxTokenStorage(val crypto: Crypto, val persistence: Persistence) {

    /**
     * One subject per key, made on the first load of that key; save and clear push the re-read
     * value only to keys already loaded.
     */
    private val loadSubjects = mutableMapOf<String, ReplaySubject<Optional<String>>>()
    private val keysSubject: ReplaySubject<List<String>> = ReplaySubject.create(1)

    fun clearAll(): Completable {
        return Completable.fromCallable {
            crypto.verify()
            persistence.clearAll()
            loadSubjects.values.forEach {
                it.onNext(Optional.None)
            }
            // Subjects stay registered, so current subscribers get None instead of completion.
            keysSubject.onNext(listOf())
        }
    }

    fun clear(key: String): Completable {
        return Completable.fromCallable {
            crypto.verify()
            persistence.clear(key)
            reload(key)
        }
    }

    fun save(key: String, plaintext: String): Completable {
        return Completable.fromCallable {
            crypto.verify()
            val cipherText = crypto.encrypt(plaintext)
            persistence.save(key, cipherText)
            reload(key)
        }
    }

    fun load(key: String): Flowable<Optional<String>> {
        crypto.verify()

        // Later loads of the same key share the existing subject; LATEST keeps only the newest
        // value for slow subscribers.
        loadSubjects[key]?.let { return it.share().toFlowable(BackpressureStrategy.LATEST) }

        val subject = ReplaySubject.create<Optional<String>>(1)
        loadSubjects[key] = subject

        subject.startWith(ObservableSource<Optional<String>> {
            loadString(key)
        })

        return subject.share().toFlowable(BackpressureStrategy.LATEST)
    }

    fun keys(): Flowable<List<String>> {
        crypto.verify()
        return keysSubject.share().toFlowable(BackpressureStrategy.LATEST)
                .startWith(persistence.keys())
    }

    /**
     * Null when nothing is stored; only stored values are decrypted.
     */
    private fun loadString(key: String): String? = persistence.load(key)?.let { return crypto.decrypt(it) }

    private fun reload(key: String) {
        loadSubjects[key]?.onNext(Optional.auto(loadString(key)))
        keysSubject.onNext(persistence.keys())
    }
}
