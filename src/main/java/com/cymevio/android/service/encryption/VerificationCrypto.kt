package com.cymevio.android.service.encryption

import android.util.Log
import com.cymevio.android.util.hexToByteArray
import com.cymevio.android.util.toHex
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.InvalidAlgorithmParameterException
import java.security.InvalidKeyException
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.security.PrivateKey
import java.security.PublicKey
import java.security.Signature
import java.security.SignatureException
import java.security.spec.MGF1ParameterSpec
import java.security.spec.PSSParameterSpec
import java.util.concurrent.atomic.AtomicReference
import javax.inject.Inject
import javax.inject.Singleton

@Singleton
class VerificationCrypto @Inject constructor() {

    /**
     * Resolved PSS algorithm string, cached after first successful probe.
     * Null until the first sign / verify call.
     */
    private val resolvedAlgorithm = AtomicReference<String?>(null)

    // ---- RSA-PSS (SHA-256, MGF1-SHA-256, salt 32, trailer 1) ----

    fun signPSS(data: ByteArray, privateKey: PrivateKey): ByteArray {
        // A new Signature is built per call because instances carry sign/verify state between init
        // and completion.
        val sig = newPssSignature()
        sig.initSign(privateKey)
        sig.update(data)
        return sig.sign()
    }

    /**
     * Collapses ConfigError into false, so callers of this method cannot tell a setup failure from
     * a bad signature.
     */
    fun verifyPSS(data: ByteArray, signature: ByteArray, publicKey: PublicKey): Boolean =
        verifyPSSDetailed(data, signature, publicKey) is PssVerifyResult.Valid

    fun verifyPSSDetailed(
        data: ByteArray,
        signature: ByteArray,
        publicKey: PublicKey,
    ): PssVerifyResult {
        val sig = try {
            newPssSignature()
        } catch (e: NoSuchAlgorithmException) {
            return PssVerifyResult.ConfigError(e, null)
        } catch (e: InvalidAlgorithmParameterException) {
            return PssVerifyResult.ConfigError(e, null)
        }

        // Captured up front so later configuration errors can report which provider was in use. It
        // may be null.
        val providerName = sig.provider?.name

        return try {
            sig.initVerify(publicKey)
            sig.update(data)
            if (sig.verify(signature)) PssVerifyResult.Valid
            else PssVerifyResult.Invalid
        } catch (e: SignatureException) {
            // A malformed or wrong signature is reported as Invalid rather than ConfigError, so
            // callers can tell bad input from a broken platform setup.
            PssVerifyResult.Invalid
        } catch (e: InvalidKeyException) {
            PssVerifyResult.ConfigError(e, providerName)
        } catch (e: Exception) {
            PssVerifyResult.ConfigError(e, providerName)
        }
    }

    /**
     * Returns a [Signature] instance configured for RSA-PSS.  The cached
     * algorithm is tried first; if it is unavailable, the candidates are
     * probed in order.  The resolved algorithm is cached for the lifetime
     * of this singleton.
     *
     * The same [PSSParameterSpec] is applied on every instance.  If an
     * installed provider rejects explicit params AND is not a known trusted
     * provider, an [InvalidAlgorithmParameterException] is thrown rather than
     * silently degrading to provider defaults.
     */
    private fun newPssSignature(): Signature {
        resolvedAlgorithm.get()?.let { alg ->
            try {
                // Only NoSuchAlgorithmException triggers a re-probe. An
                // InvalidAlgorithmParameterException from configuration propagates straight to the
                // caller.
                return configurePssSignature(Signature.getInstance(alg))
            } catch (e: NoSuchAlgorithmException) {
                Log.w("VerificationCrypto", "PSS cached algorithm '$alg' unavailable, re-probing", e)
                // Clears the cache only if it still holds this algorithm, so a value another
                // thread has just cached is kept.
                resolvedAlgorithm.compareAndSet(alg, null)
            }
        }
        var lastError: Exception? = null
        for (alg in PSS_ALGORITHM_CANDIDATES) {
            try {
                val sig = configurePssSignature(Signature.getInstance(alg))
                // Only the first thread to resolve a candidate caches it. A concurrent probe may
                // return a different candidate, but the cached value is never overwritten.
                resolvedAlgorithm.compareAndSet(null, alg)
                return sig
            } catch (e: Exception) {
                lastError = e
            }
        }
        // Rethrows the error from the last candidate tried. The fallback exception is reached only
        // if the candidate list is empty.
        throw lastError ?: NoSuchAlgorithmException("No PSS provider available")
    }

    /**
     * Configure a [Signature] for RSA-PSS with explicit [PSSParameterSpec].
     *
     * If the provider rejects the call, the instance is accepted only when
     * the provider is in [TRUSTED_PSS_PROVIDERS], which are treated as
     * applying the correct defaults (SHA-256, MGF1-SHA-256, salt 32,
     * trailer 1) when explicit params are absent.  Unknown providers result
     * in an [InvalidAlgorithmParameterException].
     */
    private fun configurePssSignature(sig: Signature): Signature {
        var setParamApplied = false
        try {
            sig.setParameter(pssParams)
            setParamApplied = true
        } catch (e: Exception) {
            // Provider rejects explicit params — acceptable only for known defaults.
        }
        // Any exception from setParameter lands here. Such an instance is returned only for a
        // provider named in TRUSTED_PSS_PROVIDERS.
        if (!setParamApplied) {
            val providerName = sig.provider.name
            if (providerName !in TRUSTED_PSS_PROVIDERS) {
                throw InvalidAlgorithmParameterException(
                    "PSS provider '$providerName' rejected explicit params and is not a trusted " +
                    "default; refusing to use unverified PSS configuration",
                )
            }
        }
        return sig
    }

    // ---- SHA256 fingerprint ----

    fun fingerprint(publicKeyString: String): String {
        val digest = MessageDigest.getInstance(DIGEST)
        val fullHash = digest.digest(publicKeyString.toByteArray())
        // FINGERPRINT_HEX_LENGTH / 2 = 16, so this keeps the first 16 of the 32 SHA-256 digest
        // bytes.
        return fullHash.copyOfRange(0, FINGERPRINT_HEX_LENGTH / 2).toHex()
    }

    // ---- Session ID derivation ----

    /**
     * Derive the session id from both name hashes and the epoch day.
     * The two hashes are sorted before hashing, so both parties obtain the
     * same result regardless of argument order.
     * [epochDay] is [nowMillis / 1000 / 86400].
     */
    fun sidDerivation(myNameHash: String, peerNameHash: String, epochDay: Long): String {
        val sorted = listOf(myNameHash, peerNameHash).sorted()
        val payload = ByteArray(0) +
                DOMAIN_SID.toByteArray() +
                sorted[0].toByteArray() +
                sorted[1].toByteArray() +
                epochDayBigEndian(epochDay)
        val digest = MessageDigest.getInstance(DIGEST)
        val fullHash = digest.digest(payload)
        return fullHash.copyOfRange(0, FINGERPRINT_HEX_LENGTH / 2).toHex()
    }

    // ---- Epoch helpers ----

    fun currentEpochDay(nowMillis: Long = System.currentTimeMillis()): Long =
        (nowMillis / 1000) / SECONDS_PER_DAY

    /**
     * Always 8 bytes, most significant first; epoch day 1 becomes 00 00 00 00 00 00 00 01.
     * Changing the width or order changes every derived session id and V2 rotation payload.
     */
    fun epochDayBigEndian(epochDay: Long): ByteArray =
        ByteBuffer.allocate(8).order(ByteOrder.BIG_ENDIAN).putLong(epochDay).array()

    // ---- Signed-byte builders ----

    fun buildSignedBytesOffer(
        sidHex: String,
        nonceAHex: String,
        myNameHash: String,
        peerNameHash: String,
        pinFingerprint: String,
    ): ByteArray =
        DOMAIN_OFFER.toByteArray() +
                hexToByteArray(sidHex) +
                hexToByteArray(nonceAHex) +
                myNameHash.toByteArray() +
                peerNameHash.toByteArray() +
                pinFingerprint.toByteArray()

    /**
     * Name hashes appear here as peer then own, the reverse of the offer. Read from each side's
     * point of view, both payloads therefore list the offerer's hash first.
     */
    fun buildSignedBytesAck(
        sidHex: String,
        nonceAHex: String,
        nonceBHex: String,
        peerNameHash: String,
        myNameHash: String,
        pinFingerprint: String,
    ): ByteArray =
        DOMAIN_ACK.toByteArray() +
                hexToByteArray(sidHex) +
                hexToByteArray(nonceAHex) +
                hexToByteArray(nonceBHex) +
                peerNameHash.toByteArray() +
                myNameHash.toByteArray() +
                pinFingerprint.toByteArray()

    fun buildSignedBytesKeyContinuity(
        oldPubFingerprint: String,
        newPublicKey: String,
        nonceHex: String,
    ): ByteArray =
        DOMAIN_KEYROT.toByteArray() +
                oldPubFingerprint.toByteArray() +
                newPublicKey.toByteArray() +
                hexToByteArray(nonceHex)

    /**
     * Domain-scoped key-continuity signed bytes: [recipientNameHash] binds
     * this rotation to a specific recipient; [epochDay] scopes it to a day.
     */
    fun buildSignedBytesKeyContinuityV2(
        oldPubFingerprint: String,
        newPublicKey: String,
        recipientNameHash: String,
        epochDay: Long,
        nonceHex: String,
    ): ByteArray =
        DOMAIN_KEYROT_V2.toByteArray() +
                oldPubFingerprint.toByteArray() +
                newPublicKey.toByteArray() +
                recipientNameHash.toByteArray() +
                epochDayBigEndian(epochDay) +
                hexToByteArray(nonceHex)

    companion object {
        private const val DIGEST = "SHA-256"
        // Public so callers can check fingerprint and session id lengths against it.
        const val FINGERPRINT_HEX_LENGTH = 32
        private const val SALT_BYTES = 32
        private const val TRAILER_FIELD = 1
        // A single shared spec: SHA-256 digest, MGF1 with SHA-256, a 32-byte salt equal to the
        // digest length, and trailer field 1.
        private val pssParams = PSSParameterSpec(
            "SHA-256", "MGF1", MGF1ParameterSpec.SHA256,
            SALT_BYTES, TRAILER_FIELD
        )

        /**
         * Ordered list of JCA algorithm strings to try when probing the platform.
         */
        private val PSS_ALGORITHM_CANDIDATES = listOf("SHA256withRSA/PSS", "RSASSA-PSS")

        /**
         * Providers trusted to apply SHA-256 / MGF1-SHA-256 / salt-32 / trailer-1
         * PSS defaults when explicit params are absent.  Used only when
         * [Signature.setParameter] throws for a provider instance.  A provider
         * NOT in this list that also rejects explicit params causes
         * [configurePssSignature] to throw.
         *
         * Identity is the value returned by [java.security.Provider.getName].
         */
        private val TRUSTED_PSS_PROVIDERS = setOf(
            "AndroidKeyStore",
            "AndroidKeyStoreBCWorkaround",
            "AndroidOpenSSL",
        )

        // These prefixes separate the signed payload kinds from one another. Editing any value
        // changes every session id and signature built with it, and both parties must use the same
        // strings.
        const val DOMAIN_SID = "PRVC-SID-v1"
        const val DOMAIN_OFFER = "PRVC-PHASE2-OFFER-v1"
        const val DOMAIN_ACK = "PRVC-PHASE2-ACK-v1"
        const val DOMAIN_KEYROT = "PRVC-KEYROT-v1"
        const val DOMAIN_KEYROT_V2 = "PRVC-KEYROT-v2"

        // Equals 24 × 60 × 60. For example, nowMillis 172_800_000 gives epoch day 2. Long division
        // truncates toward zero, so times before 1970 round toward day 0.
        const val SECONDS_PER_DAY = 86_400L
    }
}
