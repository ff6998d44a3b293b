package app.caldelor.tokenstorage

import app.caldelor.tokenstorage.crypto.Crypto
import app.caldelor.tokenstorage.persistence.Persistence
import io.reactivex.BackpressureStrategy
import io.reactivex.Completable
import io.reactivex.Flowable
import io.reactivex.subjects.ReplaySubject

class RxTokenStorage(val crypto: Crypto, val persistence: Persistence) : RxPersistence {
    private val loadSubjects: MutableMap<String, ReplaySubject<Optional<String>>> = mutableMapOf()

    private val keysSubject: ReplaySubject<List<String>> = ReplaySubject.create(1)

    override fun clearAll(): Completable {
        return Completable.fromCallable {
            crypto.verify()
            persistence.clearAll()
            loadSubjects.values.forEach { it.onNext(Optional.None) }
            keysSubject.onNext(emptyList())
        }
    }

    override fun clear(key: String): Completable {
        return Completable.fromCallable {
            crypto.verify()
            persistence.clear(key)
            reload(key)
        }
    }

    override fun save(key: String, plaintext: String): Completable {
        return Completable.fromCallable {
            crypto.verify()
            val encryptedText: String = crypto.encrypt(plaintext)
            persistence.save(key, encryptedText)
            reload(key)
        }
    }

    override fun load(key: String): Flowable<Optional<String>> {
        // Unlike the writes, this check and the first read run when load() is called, not on
        // subscription.
        crypto.verify()
        // One replay-1 subject per key, created on first load, so later callers share it and get
        // the latest value.
        val subject: ReplaySubject<Optional<String>> = loadSubjects[key] ?: let {
            ReplaySubject.create<Optional<String>>(1)
                .also {
                    loadSubjects[key] = it
                    // Seed the new subject with the currently stored value
                    it.onNext(Optional.auto(loadString(key)))
                }
        }

        return subject.share().toFlowable(BackpressureStrategy.LATEST)
    }

    override fun keys(): Flowable<List<String>> {
        crypto.verify()
        return keysSubject.share().toFlowable(BackpressureStrategy.LATEST)
            .startWith(persistence.keys())
    }

    private fun loadString(key: String): String? {
        val encrypted: String = persistence.load(key) ?: return null
        return crypto.decrypt(encrypted)
    }

    private fun reload(key: String) {
        // Only keys already passed to load() have a subject to notify.
        loadSubjects[key]?.onNext(Optional.auto(loadString(key)))
        keysSubject.onNext(persistence.keys())
    }
}
