/*
 * Implements the keystore contract over the platform AndroidKeyStore, which is opened once on
 * first use and shared by every method. Lookup and delete methods swallow exceptions and answer
 * with null, false or an empty list, while the AES path lets keystore and cipher exceptions reach
 * the caller. Both string methods go through getOrCreateAesKey, so the first encrypt under an
 * alias creates its key.
 */
package com.cymevio.android.data.local.keystore

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import com.cymevio.android.data.local.keystore.KeystoreManager.Companion.CONTACT_KEY_PREFIX
import com.cymevio.android.data.local.keystore.KeystoreManager.Companion.GCM_IV_SIZE
import com.cymevio.android.data.local.keystore.KeystoreManager.Companion.GCM_TAG_SIZE
import com.cymevio.android.data.local.keystore.KeystoreManager.Companion.IDENTITY_KEY_ALIAS
import com.cymevio.android.data.local.keystore.KeystoreManager.Companion.KEYSTORE_TYPE
import com.cymevio.android.data.local.keystore.KeystoreManager.Companion.SESSION_KEY_PREFIX
import java.security.InvalidAlgorithmParameterException
import java.security.InvalidKeyException
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.KeyStoreException
import java.security.NoSuchAlgorithmException
import java.security.NoSuchProviderException
import java.security.PrivateKey
import java.security.PublicKey
import java.security.UnrecoverableEntryException
import java.util.Collections
import javax.crypto.BadPaddingException
import javax.crypto.Cipher
import javax.crypto.IllegalBlockSizeException
import javax.crypto.KeyGenerator
import javax.crypto.NoSuchPaddingException
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import javax.inject.Inject
import javax.inject.Singleton

@Singleton
class KeystoreManagerImpl @Inject constructor() : KeystoreManager {

    /**
     * Loaded with null because AndroidKeyStore takes no stream or password; lazy defers this until
     * the first key call.
     */
    private val keyStore: KeyStore by lazy {
        KeyStore.getInstance(KEYSTORE_TYPE).apply { load(null) }
    }

    override fun generateKeyPair(alias: String): KeyPair {

        // An existing pair under the alias is replaced, so anything encrypted or signed with the
        // old pair can no longer be handled with the new one.
        if (hasKey(alias)) deleteKey(alias)

        val keyPairGenerator = KeyPairGenerator.getInstance(
            KeyProperties.KEY_ALGORITHM_RSA,
            KEYSTORE_TYPE
        )

        // One 2048-bit RSA pair may encrypt, decrypt, sign and verify, with SHA-256 or SHA-512 and
        // PKCS#1, OAEP or PSS padding; other parameters are not authorized for the key.
        val spec = KeyGenParameterSpec.Builder(
            alias,
            KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT or KeyProperties.PURPOSE_SIGN or KeyProperties.PURPOSE_VERIFY
        )
            .setKeySize(2048)

            .setDigests(KeyProperties.DIGEST_SHA256, KeyProperties.DIGEST_SHA512)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_RSA_PKCS1, KeyProperties.ENCRYPTION_PADDING_RSA_OAEP)
            .setSignaturePaddings(KeyProperties.SIGNATURE_PADDING_RSA_PKCS1, KeyProperties.SIGNATURE_PADDING_RSA_PSS)
            .build()

        keyPairGenerator.initialize(spec)
        return keyPairGenerator.generateKeyPair()
    }

    override fun getPrivateKey(alias: String): PrivateKey? {
        return try {
            // A missing alias gives a null entry and a secret key gives a non-private entry; both,
            // like any thrown exception, end as null.
            val entry = keyStore.getEntry(alias, null)
            (entry as? KeyStore.PrivateKeyEntry)?.privateKey
        } catch (e: Exception) {
            null
        }
    }

    override fun getPublicKey(alias: String): PublicKey? {
        return try {
            // The public key comes from the certificate stored with the pair, so an alias holding
            // only an AES key yields null.
            keyStore.getCertificate(alias)?.publicKey
        } catch (e: Exception) {
            null
        }
    }

    override fun deleteKey(alias: String) {
        // Errors are swallowed, so callers cannot tell a failed delete from a missing alias.
        try {
            if (keyStore.containsAlias(alias)) {
                keyStore.deleteEntry(alias)
            }
        } catch (_: Exception) {
        }
    }

    override fun hasKey(alias: String): Boolean {
        return try {
            keyStore.containsAlias(alias)
        } catch (_: Exception) {
            false
        }
    }

    override fun deleteAllKeys() {
        try {
            val aliases = keyStore.aliases()
            // The try wraps the whole loop, so one failing delete stops every later alias from
            // being removed.
            Collections.list(aliases).forEach { alias ->

                if (isAppKey(alias)) {
                    keyStore.deleteEntry(alias)
                }
            }
        } catch (_: Exception) {
        }
    }

    override fun listAllKeys(): List<String> {
        return try {
            val aliases = keyStore.aliases()
            Collections.list(aliases).filter { isAppKey(it) }
        } catch (_: Exception) {
            emptyList()
        }
    }

    @Throws(
        InvalidAlgorithmParameterException::class,
        KeyStoreException::class,
        NoSuchAlgorithmException::class,
        NoSuchProviderException::class,
        UnrecoverableEntryException::class
    )
    override fun getOrCreateAesKey(alias: String): SecretKey {
        // Unlike the lookups above, errors here propagate; a stored secret entry is returned as
        // is, otherwise a new key is generated under the alias.
        val existing = keyStore.getEntry(alias, null)
        if (existing is KeyStore.SecretKeyEntry) {
            return existing.secretKey
        }

        val keyGen = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, KEYSTORE_TYPE)
        // 256-bit AES limited to GCM without padding; randomized encryption makes the keystore
        // refuse caller-supplied IVs when encrypting, so each encrypt gets a fresh IV.
        val spec = KeyGenParameterSpec.Builder(
            alias,
            KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT
        )
            .setKeySize(256)
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .setRandomizedEncryptionRequired(true)
            .build()

        keyGen.init(spec)
        return keyGen.generateKey()
    }

    // Result is Base64 of the IV followed by the GCM ciphertext and tag.
    override fun encryptString(alias: String, plaintext: String): String {
        val key = getOrCreateAesKey(alias)
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        // No IV is passed, so the cipher generates one; decryptString assumes it is GCM_IV_SIZE
        // bytes long.
        cipher.init(Cipher.ENCRYPT_MODE, key)
        val iv = cipher.iv
        // doFinal appends the 16-byte tag: for "hi" that is 2+16=18 bytes, plus the IV gives 30
        // bytes and 40 Base64 characters.
        val ct = cipher.doFinal(plaintext.toByteArray(Charsets.UTF_8))
        val combined = ByteArray(iv.size + ct.size)
        System.arraycopy(iv, 0, combined, 0, iv.size)
        System.arraycopy(ct, 0, combined, iv.size, ct.size)
        return Base64.encodeToString(combined, Base64.NO_WRAP)
    }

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
    override fun decryptString(alias: String, ciphertext: String): String {
        val combined = Base64.decode(ciphertext, Base64.NO_WRAP)
        // Input of 12 bytes or fewer is rejected here with IllegalArgumentException; a longer text
        // whose ciphertext part is shorter than the tag fails in doFinal instead.
        require(combined.size > GCM_IV_SIZE) { "Ciphertext too short" }
        val iv = combined.copyOfRange(0, GCM_IV_SIZE)
        val ct = combined.copyOfRange(GCM_IV_SIZE, combined.size)
        // If the alias has no key yet, a fresh key is created and the tag check in doFinal fails,
        // so a missing key surfaces as a decryption error.
        val key = getOrCreateAesKey(alias)
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        val spec = GCMParameterSpec(GCM_TAG_SIZE, iv)
        cipher.init(Cipher.DECRYPT_MODE, key, spec)
        return String(cipher.doFinal(ct), Charsets.UTF_8)
    }

    /**
     * Any alias starting with prvc_ matches, so relay, forwarding, panic-PIN, passcode and user
     * aliases count as app keys too.
     */
    private fun isAppKey(alias: String): Boolean {
        return alias == IDENTITY_KEY_ALIAS ||
                alias.startsWith(SESSION_KEY_PREFIX) ||
                alias.startsWith(CONTACT_KEY_PREFIX) ||
                alias.startsWith("prvc_")
    }
}
