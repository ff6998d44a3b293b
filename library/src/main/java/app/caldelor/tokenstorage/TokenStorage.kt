/*
 * Puts two encryption layers in front of a Persistence: keys pass through keyCrypto and values
 * through crypto, so the wrapped store only ever holds encrypted forms. Every data operation first
 * calls verify on both crypto objects, then encrypts the caller's key before handing it to
 * persistence. keys() runs the other way and decrypts each stored key. wrap hands out a
 * TokenWrapper that routes back through these same methods.
 */
package app.caldelor.tokenstorage

import app.caldelor.tokenstorage.crypto.Crypto
import app.caldelor.tokenstorage.keyCrypto.KeyCrypto
import app.caldelor.tokenstorage.persistence.Persistence

/**
 * Keys are stored encrypted by keyCrypto and values by crypto. Lookups encrypt the key and match
 * the stored form, so keyCrypto must encrypt a given key the same way every time.
 *
 * This class implements [Persistence] as well, but further encrypts/decrypts the data
 */
open class TokenStorage<out C : Crypto, out P : Persistence, out KC : KeyCrypto>(val crypto: C, val persistence: P, val keyCrypto: KC) : CryptoLogging, Persistence {
    init {
        debug("init with (${crypto::class.java.simpleName}, ${persistence::class.java.simpleName}, ${keyCrypto::class.java.simpleName})")
    }

    override fun clearAll() {
        fine("clearAll()")
        debug("clearing ${persistence.keys().size} entries")
        crypto.verify()
        keyCrypto.verify()
        persistence.clearAll()
    }

    override fun clear(key: String) {
        fine("clear($key)")
        debug("clearing ${persistence.keys().size} entries")
        crypto.verify()
        keyCrypto.verify()
        // The key is encrypted before the call so that it matches the stored form that save wrote.
        persistence.clear(keyCrypto.encrypt(key))
    }

    override fun save(key: String, plaintext: String) {
        fine("save($key, <redacted>)")
        crypto.verify()
        keyCrypto.verify()
        persistence.save(keyCrypto.encrypt(key), crypto.encrypt(plaintext))
    }

    override fun load(key: String): String? {
        fine("load($key)")
        crypto.verify()
        keyCrypto.verify()
        // A miss returns null straight away; crypto.decrypt runs only when persistence finds an
        // entry.
        val encrypted = persistence.load(keyCrypto.encrypt(key))
        return if (encrypted == null) {
            debug("no match")
            null
        } else {
            debug("found")
            crypto.decrypt(encrypted)
        }
    }

    override fun keys(): List<String> {
        fine("keys()")
        crypto.verify()
        keyCrypto.verify()
        // Keys come back in plaintext, one for each stored entry, in the order persistence lists
        // them.
        return persistence.keys().map { keyCrypto.decrypt(it) }
    }

    override fun contains(key: String): Boolean {
        fine("contains($key)")
        crypto.verify()
        keyCrypto.verify()
        return persistence.contains(keyCrypto.encrypt(key))
    }

    /**
     * The wrapper keeps this storage and the plain key, so its calls still pass through verify and
     * encryption.
     */
    fun wrap(key: String): TokenWrapper {
        fine("wrap($key)")
        return TokenWrapper(this, key)
    }

    /**
     * Only crypto and persistence are reset here; keyCrypto is not reset, and no verify runs
     * first.
     */
    override fun reset() {
        fine("reset()")
        crypto.reset()
        persistence.reset()
    }
}
