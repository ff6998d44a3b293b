/*
 * Stand-in for the device's Android keystore, for the Robolectric host only: it is compiled with the
 * tests and the example, never into the library. It holds the RSA pairs in memory, made by the JDK,
 * and has only what CertCrypto calls. install() also puts BouncyCastle first, as a device has it.
 */
package stubs

import android.security.keystore.KeyGenParameterSpec
import org.bouncycastle.jce.provider.BouncyCastleProvider
import java.io.InputStream
import java.io.OutputStream
import java.security.Key
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.KeyPairGeneratorSpi
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.PublicKey
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Collections
import java.util.Date
import java.util.Enumeration

object AndroidSecurity {
    private const val NAME = "AndroidKeyStore"

    /**
     * Safe to call again: each provider is added once.
     */
    fun install() {
        if (Security.getProviders()[0].name != BouncyCastleProvider.PROVIDER_NAME) {
            Security.removeProvider(BouncyCastleProvider.PROVIDER_NAME)
            Security.insertProviderAt(BouncyCastleProvider(), 1)
        }
        if (Security.getProvider(NAME) == null) {
            Security.addProvider(KeyStoreProvider(mutableMapOf()))
        }
    }

    private class KeyStoreProvider(pairs: MutableMap<String, KeyPair>) : Provider(NAME, "1.0", "Android keystore stand-in") {
        init {
            putService(object : Service(this, "KeyStore", NAME, Store::class.java.name, null, null) {
                override fun newInstance(constructorParameter: Any?): Any = Store(pairs)
            })
            putService(object : Service(this, "KeyPairGenerator", "RSA", Generator::class.java.name, null, null) {
                override fun newInstance(constructorParameter: Any?): Any = Generator(pairs)
            })
        }
    }

    private class Generator(private val pairs: MutableMap<String, KeyPair>) : KeyPairGeneratorSpi() {
        private var alias: String? = null

        /**
         * Only the alias is read from the spec. Key size, purposes and any user-authentication
         * requirement are ignored, whereas Android's keystore applies them.
         */
        override fun initialize(params: AlgorithmParameterSpec, random: SecureRandom?) {
            alias = (params as KeyGenParameterSpec).keystoreAlias
        }

        override fun initialize(keysize: Int, random: SecureRandom?) = throw UnsupportedOperationException()

        override fun generateKeyPair(): KeyPair {
            val generator = KeyPairGenerator.getInstance("RSA", "SunRsaSign")
            generator.initialize(2048)
            return generator.generateKeyPair().also { pairs[alias!!] = it }
        }
    }

    /**
     * The certificate of a pair: it carries the public key and nothing else.
     */
    private class PairCertificate(private val key: PublicKey) : Certificate("X.509") {
        override fun getPublicKey(): PublicKey = key
        override fun getEncoded(): ByteArray = key.encoded
        override fun verify(key: PublicKey?) = throw UnsupportedOperationException()
        override fun verify(key: PublicKey?, sigProvider: String?) = throw UnsupportedOperationException()
        override fun toString(): String = "PairCertificate($key)"
    }

    private class Store(private val pairs: Map<String, KeyPair>) : KeyStoreSpi() {
        override fun engineLoad(stream: InputStream?, password: CharArray?) {}
        override fun engineContainsAlias(alias: String): Boolean = alias in pairs
        /**
         * Returns the JDK's RSA private key, whose encoded bytes can be read. Android keystore
         * private keys give no encoded form.
         */
        override fun engineGetKey(alias: String, password: CharArray?): Key? = pairs[alias]?.private
        override fun engineGetCertificate(alias: String): Certificate? = pairs[alias]?.let { PairCertificate(it.public) }

        /**
         * Throws here, whereas Android's keystore returns a chain holding the pair's self-signed
         * X.509 certificate.
         */
        override fun engineGetCertificateChain(alias: String): Array<Certificate> = throw UnsupportedOperationException()
        override fun engineGetCreationDate(alias: String): Date = throw UnsupportedOperationException()
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) = throw UnsupportedOperationException()
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) = throw UnsupportedOperationException()
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) = throw UnsupportedOperationException()
        /**
         * Throws here, whereas Android's keystore removes the alias.
         */
        override fun engineDeleteEntry(alias: String) = throw UnsupportedOperationException()
        override fun engineAliases(): Enumeration<String> = Collections.enumeration(pairs.keys)
        override fun engineSize(): Int = pairs.size
        override fun engineIsKeyEntry(alias: String): Boolean = alias in pairs
        override fun engineIsCertificateEntry(alias: String): Boolean = false
        override fun engineGetCertificateAlias(cert: Certificate): String = throw UnsupportedOperationException()
        override fun engineStore(stream: OutputStream?, password: CharArray?) = throw UnsupportedOperationException()
    }
}
