/*
 * Protects stored strings with a random passphrase that is itself encrypted by an RSA key pair
 * kept in the Android Keystore. verify() loads or generates the key pair under alias, then reads
 * the RSA-encrypted passphrase from keyDir/keyFilename or creates and writes a new one. It hands
 * that passphrase to a PassphraseCrypto built on the salt file. encrypt and decrypt delegate
 * entirely to that PassphraseCrypto, and verify() is the only place that gives it the passphrase.
 * The key spec is a KeyGenParameterSpec from API 23 and a self-signed KeyPairGeneratorSpec below
 * that, and Options decides whether using the key needs user authentication.
 */
package app.caldelor.tokenstorage.crypto

import android.annotation.TargetApi
import android.content.Context
import android.os.Build.VERSION.SDK_INT
import android.os.Build.VERSION_CODES.M
import android.os.Build.VERSION_CODES.N
import android.security.KeyPairGeneratorSpec
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64

import app.caldelor.tokenstorage.CryptoLogging

import java.io.File
import java.math.BigInteger
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.PrivateKey
import java.security.PublicKey
import java.security.spec.AlgorithmParameterSpec
import java.util.Calendar
import java.util.UUID

import javax.crypto.Cipher
import javax.security.auth.x500.X500Principal

/**
 * saltDir and saltFilename only configure the inner PassphraseCrypto, while keyDir and keyFilename
 * locate the file that holds the RSA-encrypted passphrase.
 */
@Suppress("MemberVisibilityCanBePrivate")
class CertCrypto(
    private val context: Context,
    private val alias: String = "${context.packageName}_tokens",
    saltDir: File = context.filesDir,
    saltFilename: String = "cert-crypto-salt",
    private val keyDir: File = context.filesDir,
    private val keyFilename: String = "cert-crypto-key",
    private val options: Options = Options.NO_AUTH()
) : Crypto, CryptoLogging {
    companion object {
        /**
         * Java callers cannot use Kotlin default arguments, so this repeats the constructor
         * defaults explicitly.
         */
        @JvmStatic
        fun defaults(context: Context): CertCrypto {
            return CertCrypto(
                context,
                "${context.packageName}_tokens",
                context.filesDir,
                "cert-crypto-salt",
                context.filesDir,
                "cert-crypto-key",
                Options.NO_AUTH()
            )
        }
    }

    private val KEYSTORE_TYPE = "AndroidKeyStore"
    private val KEYSTORE_ALGORITHM = KeyProperties.KEY_ALGORITHM_RSA
    /**
     * Builds the transformation "RSA/ECB/PKCS1Padding", which is used for both certEncrypt and
     * certDecrypt.
     */
    private val ENCRYPT_ALGORITHM = KeyProperties.KEY_ALGORITHM_RSA + "/" +
            KeyProperties.BLOCK_MODE_ECB + "/" +
            KeyProperties.ENCRYPTION_PADDING_RSA_PKCS1

    private val internalCrypto = PassphraseCrypto(saltDir, saltFilename)
    /**
     * Both keys stay null until loadCert finds the alias or createKeyPair generates a pair, so
     * certEncrypt and certDecrypt depend on certVerify running first.
     */
    private var privateKey: PrivateKey? = null
    private var publicKey: PublicKey? = null

    // Loaded from the cert-encrypted key file, or generated and stored there on first use
    private val passphrase: String by lazy {
        fine("passphrase creation")
        // The key pair must be loaded before the file is read or written, because both branches
        // below use it.
        certVerify()
        val passphraseFile = File(keyDir, keyFilename)
        if (passphraseFile.exists()) {
            debug("file already exists")
            // Only the first line is read; this works because certEncrypt writes Base64 with
            // NO_WRAP, so there is no line break.
            val encrypted = passphraseFile.readLines()[0]
            certDecrypt(encrypted)
        } else {
            val newPassphrase =
                "${UUID.randomUUID()}${UUID.randomUUID()}${UUID.randomUUID()}${UUID.randomUUID()}"
            debug("no file, created new passphrase")
            passphraseFile.writeText(certEncrypt(newPassphrase))
            newPassphrase
        }
    }

    init {
        fine("init with ($alias, $saltDir, $saltFilename, $keyDir, $keyFilename, $options)")
    }

    private fun loadCert(): Boolean {
        fine("loadCert()")
        val keyStore = KeyStore.getInstance(KEYSTORE_TYPE)
        // The AndroidKeyStore must be loaded, with a null parameter, before aliases or entries can
        // be queried.
        keyStore.load(null)

        return if (keyStore.containsAlias(alias)) {
            debug("entry exists in keystore")
            // Keystore entries here have no password, hence the null; the matching public key
            // comes from the stored certificate.
            privateKey = keyStore.getKey(alias, null) as PrivateKey
            val certificate = keyStore.getCertificate(alias)
            publicKey = certificate.publicKey
            true
        } else {
            debug("no entry in keystore")
            // Returning false leaves both key fields untouched, which signals certVerify to
            // generate a new pair.
            false
        }
    }

    override fun encrypt(plaintext: String): String {
        fine("encrypt()")
        return internalCrypto.encrypt(plaintext)
    }

    override fun decrypt(encrypted: String): String {
        fine("decrypt(${encrypted.shrink()})")
        return internalCrypto.decrypt(encrypted)
    }

    private fun certEncrypt(plaintext: String): String {
        fine("certEncrypt()")
        val cipher = Cipher.getInstance(ENCRYPT_ALGORITHM)
        cipher.init(Cipher.ENCRYPT_MODE, publicKey)
        // The plaintext is encoded as UTF-8, and certDecrypt rebuilds it with String(bytes), which
        // also uses UTF-8.
        val encrypted = cipher.doFinal(plaintext.toByteArray())
        return Base64.encodeToString(encrypted, Base64.NO_WRAP)
    }

    private fun certDecrypt(encrypted: String): String {
        fine("certDecrypt(${encrypted.shrink()})")
        val cipher = Cipher.getInstance(ENCRYPT_ALGORITHM)
        cipher.init(Cipher.DECRYPT_MODE, privateKey)
        // Base64.DEFAULT decoding also accepts the unwrapped output that certEncrypt produces.
        val data = Base64.decode(encrypted, Base64.DEFAULT)
        val decrypted = cipher.doFinal(data)
        return String(decrypted)
    }

    private fun certVerify() {
        fine("certVerify()")
        if (!loadCert()) {
            if (SDK_INT >= M) {
                // The spec is passed as a lambda so that only the builder for the running API
                // level is ever called.
                createKeyPair { marshmallowKeyGen() }
            } else {
                createKeyPair { preMarshmallowKeyGen() }
            }
        }
    }

    override fun verify() {
        fine("verify()")
        // Reading passphrase here triggers the lazy initializer only once per instance; later
        // calls reuse the cached value.
        internalCrypto.passphrase = passphrase
        internalCrypto.verify()
    }

    override fun reset() {
        fine("reset()")
        // The keystore entry under alias is left in place; only the passphrase file and the inner
        // crypto's state are cleared.
        File(keyDir, keyFilename).delete()
        internalCrypto.reset()
    }

    private fun createKeyPair(spec: () -> AlgorithmParameterSpec) {
        fine("createKeyPair()")
        // Generating through the AndroidKeyStore provider also stores the pair under the alias
        // named in the spec, so a later loadCert finds it.
        val keyPairGenerator = KeyPairGenerator.getInstance(KEYSTORE_ALGORITHM, KEYSTORE_TYPE)
        keyPairGenerator.initialize(spec())
        val keyPair = keyPairGenerator.generateKeyPair()
        privateKey = keyPair.private
        publicKey = keyPair.public
        debug("Public key: $publicKey")
    }

    /**
     * Key pair spec for the Android Keystore (API 23+): an RSA key for
     * encryption and decryption with ECB and PKCS1 padding.
     */
    @TargetApi(23)
    private fun marshmallowKeyGen(): KeyGenParameterSpec {
        fine("marshmallowKeyGen()")
        return KeyGenParameterSpec.Builder(
            alias, KeyProperties.PURPOSE_DECRYPT or KeyProperties.PURPOSE_ENCRYPT
        ).apply {
            setBlockModes(KeyProperties.BLOCK_MODE_ECB)
            setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_RSA_PKCS1)
            setUserAuthenticationRequired(options.userAuth)
            // For NO_AUTH and KEYGUARD_REQUIRED this passes 0, and for LOGGED_IN it passes
            // maxSecondsSinceUnlock.
            setUserAuthenticationValidityDurationSeconds(options.loginSeconds)
        }.setupBiometrics().build()
    }

    /**
     * Key pair spec for the Android Keystore before API 23.
     *
     * It needs a self signed certificate, valid from a year ago until 30 years from now.
     */
    private fun preMarshmallowKeyGen(): KeyPairGeneratorSpec {
        fine("preMarshmallowKeyGen()")
        return KeyPairGeneratorSpec.Builder(context)
            .setAlias(alias)
            .setSerialNumber(BigInteger.valueOf(32945367343536))
            .setSubject(X500Principal("CN=$alias Certificate, O=${context.packageName}"))
            .setStartDate(Calendar.getInstance().run { add(Calendar.YEAR, -1); time })
            .setEndDate(Calendar.getInstance().run { add(Calendar.YEAR, 30); time })
            .build()
    }

    private fun KeyGenParameterSpec.Builder.setupBiometrics(): KeyGenParameterSpec.Builder {
        fine("setupBiometrics()")
        // setInvalidatedByBiometricEnrollment exists only from API 24, so on API 23 the option is
        // skipped and the builder is returned unchanged.
        if (SDK_INT >= N) {
            setInvalidatedByBiometricEnrollment(options.invalidate)
        }
        return this
    }

    /**
     * NO_AUTH - do not require user authentication
     * KEYGUARD_REQUIRED - require user authentication
     * LOGGED_IN - require user authentication within the last [loginSeconds] seconds
     *
     * invalidateOnChange (only checked on API24+) - invalidate the key when biometric enrollment changes
     */
    sealed class Options(internal val userAuth: Boolean, internal val invalidate: Boolean, internal val loginSeconds: Int) {
        /**
         * Produces userAuth false, invalidate false and loginSeconds 0, so no authentication
         * setting is applied to the key.
         */
        class NO_AUTH : Options(false, false, 0) {
            override fun toString(): String {
                return "NO_AUTH"
            }
        }

        /**
         * Requires authentication with a validity of 0 seconds.
         */
        class KEYGUARD_REQUIRED(invalidateOnChange: Boolean) : Options(true, invalidateOnChange, 0) {
            override fun toString(): String {
                return "KEYGUARD_REQUIRED invalidatedOnChange: $invalidate"
            }
        }

        class LOGGED_IN(invalidateOnChange: Boolean, maxSecondsSinceUnlock: Int) : Options(true, invalidateOnChange, maxSecondsSinceUnlock) {
            override fun toString(): String {
                return "LOGGED_IN invalidatedOnChange: $invalidate, maxSecondsSinceUnlock: $loginSeconds"
            }
        }
    }
}
