package expo.modules.safetycore

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.Signature
import java.security.spec.ECGenParameterSpec

/**
 * The device signing key (dk1), held in the Android Keystore.
 *
 * The private key is never read out of the Keystore: callers ask this
 * module to sign, and what comes back is a signature.
 */
internal object DeviceKeys {

    // Key alias in the Android Keystore.
    private const val ALIAS = "a4o.device.dk1"
    private const val FLAGS = Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING
    private const val PROVIDER = "AndroidKeyStore"

    /**
     * An AndroidKeyStore instance must be loaded, with null, before any alias lookup.
     */
    private fun keyStore(): KeyStore =
        KeyStore.getInstance(PROVIDER).apply { load(null) }

    /** Public key, base64url, X.509 (SubjectPublicKeyInfo) encoded. Generates on first use. */
    fun publicKeyB64Url(): String {
        ensure()
        val cert = keyStore().getCertificate(ALIAS)
            ?: error("device_key_missing_after_create")
        return b64url(cert.publicKey.encoded)
    }

    /**
     * Sign [payloadB64Url] (base64url) with dk1. Returns base64url ECDSA-DER.
     * The PRIVATE key stays inside the Keystore; only the signature leaves.
     */
    fun sign(payloadB64Url: String): String {
        ensure()
        // This fails if the alias holds something other than a private key entry.
        val entry = keyStore().getEntry(ALIAS, null) as? KeyStore.PrivateKeyEntry
            ?: error("device_key_not_a_private_key_entry")
        val signer = Signature.getInstance("SHA256withECDSA")
        signer.initSign(entry.privateKey)
        // The signature covers the decoded payload bytes, not the base64url text.
        signer.update(unb64url(payloadB64Url))
        return b64url(signer.sign())
    }

    fun exists(): Boolean = keyStore().containsAlias(ALIAS)

    /**
     * The first call creates the key. Later calls reuse the stored one.
     */
    private fun ensure() {
        if (exists()) return
        val gen = KeyPairGenerator.getInstance(
            KeyProperties.KEY_ALGORITHM_EC, PROVIDER
        )
        gen.initialize(
            KeyGenParameterSpec.Builder(
                ALIAS,
                KeyProperties.PURPOSE_SIGN or KeyProperties.PURPOSE_VERIFY
            )
                .setAlgorithmParameterSpec(ECGenParameterSpec("secp256r1"))
                .setDigests(KeyProperties.DIGEST_SHA256)
                // No user-authentication gate on signing.
                .setUserAuthenticationRequired(false)
                .build()
        )
        // The returned pair is not kept, because the key is stored under ALIAS and read back from
        // there.
        gen.generateKeyPair()
    }

    private fun b64url(bytes: ByteArray): String =
        Base64.encodeToString(bytes, FLAGS)

    /**
     * NO_PADDING is only set for encoding. Decoding uses URL_SAFE with NO_WRAP.
     */
    private fun unb64url(s: String): ByteArray =
        Base64.decode(s, Base64.URL_SAFE or Base64.NO_WRAP)
}
