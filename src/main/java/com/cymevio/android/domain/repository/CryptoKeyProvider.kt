package com.cymevio.android.domain.repository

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

/**
 * Abstraction for cryptographic key material operations.
 */
interface CryptoKeyProvider {

    // --- Key Generation ---
    /**
     * Generate a key pair.
     * @param alias Key entry alias
     * @return Generated KeyPair
     */
    fun generateKeyPair(alias: String): KeyPair

    // --- Key Retrieval ---
    /**
     * Retrieve the public key for an alias.
     */
    fun getPublicKey(alias: String): PublicKey?

    /**
     * Retrieve the private key for an alias.
     */
    fun getPrivateKey(alias: String): PrivateKey?

    // --- Key Lifecycle ---
    /**
     * Check if a key entry exists for the given alias.
     */
    fun hasKey(alias: String): Boolean

    /**
     * Delete a key entry by alias.
     */
    fun deleteKey(alias: String)

    // --- String Encryption/Decryption ---
    /**
     * Encrypt a string with the key under [alias].
     * @param alias Key alias
     * @param plaintext String to encrypt
     * @return Encrypted string
     */
    fun encryptString(alias: String, plaintext: String): String

    /**
     * Decrypt a string with the key under [alias].
     * @param alias Key alias
     * @param ciphertext Encrypted string
     * @return Decrypted plaintext
     */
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

    // --- Hashing ---
    fun sha256(input: String): String

    // --- Key Aliases (domain constants) ---
    val panicPinKeyAlias: String
    /**
     * Alias of the passcode key, kept apart from panicPinKeyAlias as a separate entry.
     */
    val passcodeKeyAlias: String
    /**
     * A prefix from which user key aliases are formed, not a complete alias on its own.
     */
    val userKeyPrefix: String
    /**
     * The current and previous relay keys have separate aliases, so both entries can exist in the
     * key store at once.
     */
    val relayKeyAlias: String
    val relayKeyPreviousAlias: String

    /** Alias of the forwarding key. */
    val forwardingKeyAlias: String
}
