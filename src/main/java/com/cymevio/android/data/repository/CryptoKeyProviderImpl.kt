/*
 * Implements the domain key-provider contract by passing each alias-based key operation straight
 * to KeystoreManager, and exposes fixed alias strings for callers to use. Only the hashing helper
 * runs locally instead of through the keystore. Callers pick an alias property, then generate,
 * check, use or delete the key stored under that name.
 */
package com.cymevio.android.data.repository

import com.cymevio.android.data.local.keystore.KeystoreManager
import com.cymevio.android.domain.repository.CryptoKeyProvider
import java.security.KeyPair
import java.security.MessageDigest
import java.security.PrivateKey
import java.security.PublicKey
import javax.inject.Inject
import javax.inject.Singleton

/**
 * Hilt-injected adapter implementing [CryptoKeyProvider].
 *
 * Bridges the domain layer to the data-layer [KeystoreManager] and supplies
 * the Keystore aliases used for the app's keys.
 */
@Singleton
class CryptoKeyProviderImpl @Inject constructor(
    private val keystoreManager: KeystoreManager
) : CryptoKeyProvider {

    /**
     * A prefix rather than a full alias, unlike the other alias values below.
     */
    override val userKeyPrefix: String = "prvc_user_"
    override val panicPinKeyAlias: String = "prvc_panic_pin_aes"
    override val passcodeKeyAlias: String = "prvc_passcode_aes"
    override val relayKeyAlias: String = "prvc_relay_key"
    override val relayKeyPreviousAlias: String = "prvc_relay_key_previous"
    override val forwardingKeyAlias: String = "prvc_forwarding_key"

    override fun getPrivateKey(alias: String): PrivateKey? {
        return keystoreManager.getPrivateKey(alias)
    }

    override fun getPublicKey(alias: String): PublicKey? {
        return keystoreManager.getPublicKey(alias)
    }

    override fun encryptString(alias: String, plaintext: String): String {
        return keystoreManager.encryptString(alias, plaintext)
    }

    override fun decryptString(alias: String, ciphertext: String): String {
        return keystoreManager.decryptString(alias, ciphertext)
    }

    override fun generateKeyPair(alias: String): KeyPair {
        return keystoreManager.generateKeyPair(alias)
    }

    override fun deleteKey(alias: String) {
        keystoreManager.deleteKey(alias)
    }

    override fun hasKey(alias: String): Boolean {
        return keystoreManager.hasKey(alias)
    }

    override fun sha256(input: String): String {
        val digest = MessageDigest.getInstance("SHA-256")
        // Encoding is fixed to UTF-8, so the same string hashes the same regardless of the
        // platform's default charset.
        val hashBytes = digest.digest(input.toByteArray(Charsets.UTF_8))
        // Each of the 32 digest bytes becomes two uppercase hex digits, giving 64 characters; a
        // negative byte such as -1 is formatted unsigned as "FF".
        return hashBytes.joinToString("") { "%02X".format(it) }
    }
}
