/*
 * Declares the key-storage contract and the shared alias constants: RSA key pairs and AES keys
 * live under string aliases in the Android keystore, where they are looked up, listed and deleted
 * by alias. Callers encrypt a string with encryptString and later pass that exact output, with the
 * same alias, to decryptString, and the AES key is made on first use. The GCM sizes here fix the
 * stored text layout that both string methods rely on.
 */
package com.cymevio.android.data.local.keystore

import java.security.InvalidAlgorithmParameterException
import java.security.InvalidKeyException
import java.security.KeyPair
import java.security.KeyStoreException
import java.security.NoSuchAlgorithmException
import java.security.NoSuchProviderException
import java.security.PrivateKey
import java.security.PublicKey
import java.security.UnrecoverableEntryException
import javax.crypto.BadPaddingException
import javax.crypto.IllegalBlockSizeException
import javax.crypto.NoSuchPaddingException
import javax.crypto.SecretKey

interface KeystoreManager {

    companion object {
        const val KEYSTORE_TYPE = "AndroidKeyStore"

        const val IDENTITY_KEY_ALIAS = "prvc_identity_key"

        const val RELAY_KEY_ALIAS = "prvc_relay_key"

        const val RELAY_KEY_PREVIOUS_ALIAS = "prvc_relay_key_previous"

        const val FORWARDING_KEY_ALIAS = "prvc_forwarding_key"

        const val PANIC_PIN_KEY_ALIAS = "prvc_panic_pin_aes"

        const val SESSION_KEY_PREFIX = "prvc_session_"

        const val USER_KEY_PREFIX = "prvc_user_"

        const val CONTACT_KEY_PREFIX = "prvc_contact_"

        const val PASSCODE_KEY_ALIAS = "prvc_passcode_aes"

        /**
         * Authentication tag length in bits, as passed to GCMParameterSpec.
         */
        const val GCM_TAG_SIZE = 128

        /**
         * IV length in bytes; decryptString splits this many bytes off the front of the decoded
         * text.
         */
        const val GCM_IV_SIZE = 12
    }

    fun generateKeyPair(alias: String): KeyPair

    fun getPrivateKey(alias: String): PrivateKey?

    fun getPublicKey(alias: String): PublicKey?

    fun deleteKey(alias: String)

    fun hasKey(alias: String): Boolean

    fun deleteAllKeys()

    fun listAllKeys(): List<String>

    @Throws(
        InvalidAlgorithmParameterException::class,
        KeyStoreException::class,
        NoSuchAlgorithmException::class,
        NoSuchProviderException::class,
        UnrecoverableEntryException::class
    )
    fun getOrCreateAesKey(alias: String): SecretKey

    fun encryptString(alias: String, plaintext: String): String

    @Throws(
        InvalidAlgorithmParameterException::class,
        InvalidKeyException::class,
        KeyStoreException::class,
        NoSuchAlgorithmException::class,
        NoSuchProviderException::class,
        UnrecoverableEntryException::class,
        BadPaddingException::class,
        IllegalBlockSizeException::class,
        NoSuchPaddingException::class
    )
    fun decryptString(alias: String, ciphertext: String): String
}
