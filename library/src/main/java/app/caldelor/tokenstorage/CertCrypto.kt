package app.caldelor.tokenstorage

import android.os.Build
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import app.caldelor.tokenstorage.crypto.Crypto
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.PrivateKey
import java.security.PublicKey
import javax.crypto.Cipher

/**
 * A crypto backed by an RSA key pair held in the Android keystore
 * @param alias [String] the certificate alias to use
 * @param userMustBeAuthenticated [Boolean] whether the key requires the user to be authenticated before use
 * @param invalidateOnBiometricChange [Boolean] if true and biometric set changes then certificate will be invalidated
 */
class CertCrypto(private val alias: String,
                 private val userMustBeAuthenticated: Boolean = false,
                 private val invalidateOnBiometricChange: Boolean = false) : Crypto {
    /**
     * Android keystore provider name; loading and key generation both need this exact provider.
     */
    private val KEYSTORE_TYPE = "AndroidKeyStore"
    private val ENCRYPT_ALGORITHM = "RSA/ECB/PKCS1Padding"
    /**
     * Both keys stay null until verify() has run, so verify() must come before encrypt or decrypt.
     */
    private var privateKey: PrivateKey? = null
    private var publicKey: PublicKey? = null

    /**
     * Attempts to locate the certificate defined by [alias]
     * @return [Boolean] whether it was found
     */
    private fun loadCert(): Boolean {
        val keyStore = KeyStore.getInstance(KEYSTORE_TYPE)
        // A KeyStore must be loaded before any lookup; the Android keystore takes no stream or
        // password.
        keyStore.load(null)
        return if (keyStore.containsAlias(alias)) {
            privateKey = keyStore.getKey(alias, null) as PrivateKey
            val certificate = keyStore.getCertificate(alias)
            publicKey = certificate.publicKey
            true
        }
        else {
            false
        }
    }

    override fun encrypt(plaintext: String): String {
        val cipher = Cipher.getInstance(ENCRYPT_ALGORITHM)
        cipher.init(Cipher.ENCRYPT_MODE, publicKey)
        // PKCS#1 padding caps the input: with a 2048-bit key, at most 256 - 11 = 245 UTF-8 bytes.
        val encrypted = cipher.doFinal(plaintext.toByteArray())

        // NO_WRAP keeps the result on one line; decrypt's DEFAULT decoding accepts it.
        return Base64.encodeToString(encrypted, Base64.NO_WRAP)
    }

    override fun decrypt(encrypted: String): String {
        val cipher = Cipher.getInstance(ENCRYPT_ALGORITHM)
        cipher.init(Cipher.DECRYPT_MODE, privateKey)
        val encryptedData = Base64.decode(encrypted, Base64.DEFAULT)
        val decodedData = cipher.doFinal(encryptedData)

        return String(decodedData)
    }

    override fun verify() {
        // An existing pair is reused, so text encrypted in earlier runs stays decryptable.
        if (!loadCert()) {
            val keyPairGenerator = KeyPairGenerator.getInstance("RSA", KEYSTORE_TYPE)

            // Block mode and padding must match ENCRYPT_ALGORITHM, or the key cannot be used with
            // that cipher.
            val builder = KeyGenParameterSpec.Builder(alias,
                                                      KeyProperties.PURPOSE_DECRYPT or KeyProperties.PURPOSE_ENCRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_ECB)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_RSA_PKCS1)
                .setUserAuthenticationRequired(userMustBeAuthenticated)
            setupBiometrics(builder)
            keyPairGenerator.initialize(builder.build())

            // Generating also stores the pair under alias, so the next loadCert() finds it.
            val keyPair = keyPairGenerator.generateKeyPair()
            privateKey = keyPair.private
            publicKey = keyPair.public
        }
    }

    /**
     * Keeps no file, and the keystore entry stays, so there is nothing to reset.
     */
    override fun reset() {}

    private fun setupBiometrics(builder: KeyGenParameterSpec.Builder): KeyGenParameterSpec.Builder {
        // Biometric invalidation exists only from API 24; below that the flag is ignored.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            builder.setInvalidatedByBiometricEnrollment(invalidateOnBiometricChange)
        }
        return builder
    }
}
