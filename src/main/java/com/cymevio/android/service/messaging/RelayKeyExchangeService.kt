package com.cymevio.android.service.messaging

import android.util.Log
import com.cymevio.android.domain.model.InstancePeerProgressEvent
import com.cymevio.android.domain.repository.ContactRepository
import com.cymevio.android.domain.repository.CryptoKeyProvider
import com.cymevio.android.domain.repository.InstancePeerProgressEmitter
import com.cymevio.android.domain.repository.UserPreferencesRepository
import com.cymevio.android.domain.repository.UserRepository
import com.cymevio.android.service.encryption.EncryptionService
import com.cymevio.android.util.KeyFormatUtils
import java.io.UnsupportedEncodingException
import javax.inject.Inject
import javax.inject.Singleton
import kotlin.math.abs
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Owns all relay & forwarding key state and the send/receive protocol for
 * automatic key exchange during federation handshakes.
 *
 * Responsibilities:
 * - Relay-key-sent tracking (prevents sending a contact their relay key twice)
 * - Pending relay-key queue (for peers whose messaging session isn't ready yet)
 * - Encoding of encrypted relay/forwarding key parameters (a1/a2/a000/a001/a0000/a0001 → b0/b1)
 * - Queueing and flushing relay-key payloads
 * - Sending relay keys to specific peers (T2)
 * - Processing received relay keys from peers
 *
 * State is Mutex-protected.
 */
@Singleton
class RelayKeyExchangeService @Inject constructor(
    private val encryptionService: EncryptionService,
    private val contactRepository: ContactRepository,
    private val userPreferencesRepository: UserPreferencesRepository,
    private val userRepository: UserRepository,
    private val messagingConnectionManager: dagger.Lazy<MessagingConnectionManager>,
    private val cryptoKeyProvider: CryptoKeyProvider,
    private val instancePeerProgressEmitter: InstancePeerProgressEmitter,
) {
    private val mutex = Mutex()

    /** Peers whose relay key has already been sent this session (keyed by instance name). */
    private val relayKeySentToInstanceNames = mutableSetOf<String>()

    /** Bounded, TTL-gated queue of encoded relay-key parameter strings, keyed by peerId. */
    private val pendingRelayKeyQueue = LinkedHashMap<String, PendingRelayKey>()

    /**
     * queuedAtMs defaults to the time the entry is constructed.
     */
    data class PendingRelayKey(
        val encodedParameters: String,
        val queuedAtMs: Long = System.currentTimeMillis(),
    )

    // ── Public state queries ─────────────────────────────────────────────────

    suspend fun hasAlreadySentTo(instanceName: String): Boolean = mutex.withLock {
        relayKeySentToInstanceNames.contains(instanceName)
    }

    suspend fun markSent(instanceName: String) {
        mutex.withLock {
            relayKeySentToInstanceNames.add(instanceName)
        }
    }

    suspend fun clearSentFlag(instanceName: String) {
        mutex.withLock {
            relayKeySentToInstanceNames.remove(instanceName)
        }
    }

    // ── Pending queue management ─────────────────────────────────────────────

    /** Queue an encoded relay-key parameter string for later delivery to a peer. */
    suspend fun queueRelayKey(peerId: String, encodedParameters: String) {
        mutex.withLock {
            pruneStaleEntriesLocked()
            // Eviction runs only when a new peerId would push the map past the cap. Replacing an
            // existing peer's entry never evicts. At 256 entries, a new peer removes the oldest
            // insertion, and size stays at 256.
            while (pendingRelayKeyQueue.size >= PENDING_QUEUE_CAP && !pendingRelayKeyQueue.containsKey(peerId)) {
                // Stops the loop if the map is empty.
                val oldest = pendingRelayKeyQueue.entries.firstOrNull() ?: break
                pendingRelayKeyQueue.remove(oldest.key)
            }
            pendingRelayKeyQueue[peerId] = PendingRelayKey(encodedParameters = encodedParameters)
        }
    }

    /** Flush a queued relay-key payload for [peerId]. Returns the encoded params or null. */
    suspend fun flushPendingForPeer(peerId: String): String? = mutex.withLock {
        // Pruning first means a payload older than the TTL returns null instead of being
        // delivered.
        pruneStaleEntriesLocked()
        pendingRelayKeyQueue.remove(peerId)?.encodedParameters
    }

    /** Remove a pending entry without flushing. */
    suspend fun removePending(peerId: String) {
        mutex.withLock {
            pendingRelayKeyQueue.remove(peerId)
        }
    }

    /** Migrate a pending relay-key entry from [oldPeerId] to [newPeerId]. */
    suspend fun migratePending(oldPeerId: String, newPeerId: String) {
        mutex.withLock {
            val pending = pendingRelayKeyQueue.remove(oldPeerId) ?: return@withLock
            // The moved entry gets a fresh TTL and overwrites anything already queued for
            // newPeerId.
            pendingRelayKeyQueue[newPeerId] = pending.copy(queuedAtMs = System.currentTimeMillis())
            Log.i(TAG, "Migrated pending relay key: ${oldPeerId.take(8)}... → ${newPeerId.take(8)}...")
        }
    }

    // ── Send protocol ─────────────────────────────────────────────────────────

    /**
     * Send our relay + forwarding public key to a peer without requiring acknowledgment.
     * If the peer connection isn't ready yet, the payload is queued in [pendingRelayKeyQueue].
     *
     * Returns true if sent immediately or already sent before, false if queued or not sendable.
     */
    @Throws(UnsupportedEncodingException::class)
    suspend fun sendRelayKeyToPeer(
        contactId: String,
        peerId: String,
        recipientPublicKey: String,
        instanceName: String,
    ): Boolean {
        // Check and mark under one lock so concurrent callers send only once.
        val alreadySent = mutex.withLock {
            // Because withLock is inline, this return exits sendRelayKeyToPeer itself. The flag is
            // set before anything is sent, so a concurrent caller for the same instance gets true
            // even while this send is still in progress.
            if (relayKeySentToInstanceNames.contains(instanceName)) return true
            relayKeySentToInstanceNames.add(instanceName)
            false
        }
        if (alreadySent) return true

        val userPrefs = userPreferencesRepository.userPreferences.first()
        if (userPrefs.instanceId.isEmpty() || userPrefs.publicKey.isEmpty()) {
            // Every path that does not send clears the flag, so a later call can try again.
            clearSentFlag(instanceName)
            return false
        }

        // a1 carries the upper-case SHA-256 of instanceId. The receiver compares it
        // case-insensitively.
        val senderInstanceHash = encryptionService.sha256(userPrefs.instanceId).uppercase()
        // With no current user, the current time stands in for a2.
        val senderBirthDate = userRepository.getCurrentUser()?.createdAt
            ?: System.currentTimeMillis()

        // Ensure both relay + forwarding keys exist before reading them.
        ensureRelayAndForwardingKeys()

        // Prefer the keys from CryptoKeyProvider; each falls back to userPrefs.publicKey on its own.
        val relayPublicKey = cryptoKeyProvider.getPublicKey(cryptoKeyProvider.relayKeyAlias)
        val forwardingPublicKey = cryptoKeyProvider.getPublicKey(cryptoKeyProvider.forwardingKeyAlias)

        val relayKeyHex: String = if (relayPublicKey != null) {
            encryptionService.exportPublicKey(relayPublicKey)
        } else {
            // Falls back to the account key converted from base64 to hex. If both aliases lack a
            // key, relay and forwarding carry the same value.
            KeyFormatUtils.base64ToHex(userPrefs.publicKey)
        }
        val forwardingKeyHex: String = if (forwardingPublicKey != null) {
            encryptionService.exportPublicKey(forwardingPublicKey)
        } else {
            KeyFormatUtils.base64ToHex(userPrefs.publicKey)
        }

        // processReceivedRelayKeys rejects any key of another length, so nothing is encoded or
        // queued for one.
        if (relayKeyHex.length != EXPECTED_RELAY_KEY_LENGTH) {
            Log.w(TAG, "Relay key length mismatch: ${relayKeyHex.length} (expected $EXPECTED_RELAY_KEY_LENGTH)")
            clearSentFlag(instanceName)
            return false
        }

        val encodedParams = encodeRelayKeyParameters(
            recipientPublicKey = recipientPublicKey,
            senderInstanceHash = senderInstanceHash,
            senderBirthDate = senderBirthDate,
            relayPublicKeyHex = relayKeyHex,
            forwardingPublicKeyHex = forwardingKeyHex,
        )

        var sent = false
        try {
            val mgr = messagingConnectionManager.get()
            // sent becomes true only if sendMessage returns without throwing. Without a
            // connection, one is requested and the payload is queued below.
            if (mgr.hasConnection(contactId)) {
                mgr.sendMessage(contactId, encodedParams)
                sent = true
            } else {
                mgr.ensureConnection(contactId)
            }
        } catch (e: kotlinx.coroutines.CancellationException) {
            // Cancellation is rethrown so the coroutine still stops. Any other exception falls
            // through to queueing.
            throw e
        } catch (e: Exception) {
            Log.w(TAG, "T2 FAILED contact=${contactId.take(8)} err=${e.message}")
        }

        if (sent) return true

        // The sent flag is keyed by instanceName, but the queue is keyed by peerId. The queued
        // payload is picked up through flushPendingForPeer.
        clearSentFlag(instanceName)
        queueRelayKey(peerId, encodedParams)
        return false
    }

    // ── Receive protocol ─────────────────────────────────────────────────────

    enum class RelayKeyResult {
        REJECTED,
        UPDATED_EXISTING,
        STORED_NEW,
    }

    /**
     * Process decrypted a1/a2/a0000/a0001 result parameters from b1.
     */
    suspend fun processReceivedRelayKeys(
        contactId: String,
        innerParams: Map<String, String>,
        envelopeTimestampMs: Long? = null,
    ): RelayKeyResult {
        // Timestamp freshness check — clock skew tolerance.
        if (envelopeTimestampMs != null) {
            val now = System.currentTimeMillis()
            // abs limits timestamps in both directions. An envelope 11 minutes ahead of or behind
            // the local clock is rejected. No timestamp skips the check.
            val skew = abs(now - envelopeTimestampMs)
            if (skew > TIMESTAMP_FRESHNESS_WINDOW_MS) {
                return RelayKeyResult.REJECTED
            }
        }

        val relayKey = innerParams["a0000"]
            ?: return RelayKeyResult.REJECTED
        val forwardingKey = innerParams["a0001"]
            ?: return RelayKeyResult.REJECTED

        if (relayKey.length != EXPECTED_RELAY_KEY_LENGTH ||
            forwardingKey.length != EXPECTED_RELAY_KEY_LENGTH
        ) {
            Log.w(TAG, "RELAY_PROCESS_REJECT: contact=${contactId.take(8)}... invalid lengths")
            return RelayKeyResult.REJECTED
        }

        val existingContact = contactRepository.getContact(contactId)
        // A contact counts as accepted only if it already has a non-empty relay key. A missing
        // contact yields STORED_NEW.
        val wasAlreadyAccepted = existingContact?.relayKey?.isNullOrEmpty() == false

        // Instance name cross-check when both names are present.
        val senderInstanceHash = innerParams["a1"]
        // The cross-check runs only when both a1 and the stored instanceName are non-blank.
        // Otherwise the keys are stored without it.
        if (!senderInstanceHash.isNullOrBlank() && existingContact?.instanceName?.isNullOrBlank() == false) {
            if (!existingContact.instanceName.equals(senderInstanceHash, ignoreCase = true)) {
                Log.w(TAG, "RELAY_PROCESS_REJECT: contact=${contactId.take(8)}... instance mismatch")
                return RelayKeyResult.REJECTED
            }
        }

        contactRepository.updateRelayKeys(contactId, relayKey, forwardingKey)

        val result = if (!wasAlreadyAccepted) RelayKeyResult.STORED_NEW else RelayKeyResult.UPDATED_EXISTING

        // Emit handshake armed progress
        existingContact?.instanceName?.let { name ->
            InstancePeerProgressEvent.create(name)?.let { event ->
                instancePeerProgressEmitter.emitHandshakeArmed(event)
            }
        }

        return result
    }

    /** Reset all relay-key exchange state. */
    suspend fun reset() = mutex.withLock {
        // After reset, every peer is sent the relay key again on its next handshake.
        relayKeySentToInstanceNames.clear()
        pendingRelayKeyQueue.clear()
    }

    // ── Batch encoding ───────────────────────────────────────────────────────

    /**
     * Ensure both relay and forwarding key pairs exist, generating any that
     * are missing. Idempotent — safe to call repeatedly.
     */
    private fun ensureRelayAndForwardingKeys() {
        if (!cryptoKeyProvider.hasKey(cryptoKeyProvider.relayKeyAlias)) {
            Log.i(TAG, "Generating missing relay key pair")
            cryptoKeyProvider.generateKeyPair(cryptoKeyProvider.relayKeyAlias)
        }
        if (!cryptoKeyProvider.hasKey(cryptoKeyProvider.forwardingKeyAlias)) {
            Log.i(TAG, "Generating missing forwarding key pair")
            cryptoKeyProvider.generateKeyPair(cryptoKeyProvider.forwardingKeyAlias)
        }
    }

    /**
     * Encode relay/forwarding key parameters.
     *
     * Inner query string (a1, a2, a000, a001, a0000, a0001) is AES-encrypted with a
     * fresh secret (b1); the secret itself is encrypted with the recipient's public key (b0).
     */
    @Throws(UnsupportedEncodingException::class)
    fun encodeRelayKeyParameters(
        recipientPublicKey: String,
        senderInstanceHash: String,
        senderBirthDate: Long,
        relayPublicKeyHex: String,
        forwardingPublicKeyHex: String,
    ): String {
        // A fresh secret per call. b1 can only be read after b0 is decrypted with the recipient's
        // private key.
        val secret = encryptionService.generateSecret()
        val secretBytes = secret.toByteArray(Charsets.UTF_8)
        val ciphertextB0 = encryptionService.encryptWithPublicKey(secretBytes, recipientPublicKey)

        val timestamp = System.currentTimeMillis()
        // a001 hashes whole seconds, for example 123_456 ms → "123". a000 keeps full milliseconds.
        val timestampHash = encryptionService.sha256((timestamp / 1000).toString())

        val innerParams = buildString {
            // Hash and key strings are URL-encoded. a2 and a000 are plain numbers and are appended
            // as-is.
            append("a1=${java.net.URLEncoder.encode(senderInstanceHash, "UTF-8")}")
            append("&a2=${senderBirthDate}")
            append("&a000=$timestamp")
            append("&a001=${java.net.URLEncoder.encode(timestampHash, "UTF-8")}")
            append("&a0000=${java.net.URLEncoder.encode(relayPublicKeyHex, "UTF-8")}")
            append("&a0001=${java.net.URLEncoder.encode(forwardingPublicKeyHex, "UTF-8")}")
        }
        val ciphertextB1 = encryptionService.encryptAES(innerParams, secret)

        return buildString {
            // Encoding keeps '&' or '=' inside a ciphertext from splitting the b0/b1 pairs.
            append("b0=${java.net.URLEncoder.encode(ciphertextB0, "UTF-8")}")
            append("&b1=${java.net.URLEncoder.encode(ciphertextB1, "UTF-8")}")
        }
    }

    // ── Pruning ──────────────────────────────────────────────────────────────

    private fun pruneStaleEntriesLocked() {
        val now = System.currentTimeMillis()
        val before = pendingRelayKeyQueue.size
        val evicted = mutableListOf<String>()
        // Strictly greater than: an entry exactly 120_000 ms old survives, while 120_001 ms is
        // removed.
        pendingRelayKeyQueue.entries.removeAll { (peerId, pending) ->
            val stale = (now - pending.queuedAtMs) > PENDING_QUEUE_TTL_MS
            if (stale) evicted.add(peerId)
            stale
        }
        if (before != pendingRelayKeyQueue.size) {
            evicted.forEach { }
        }
    }

    companion object {
        private const val TAG = "RelayKeyExchange"
        /** Bounded queue — 256 entries. */
        const val PENDING_QUEUE_CAP = 256
        /** TTL-gated queue — 2 minutes. Entries older than this are purged on access. */
        const val PENDING_QUEUE_TTL_MS = 120_000L
        /** Timestamp freshness window — 10 minutes (clock skew tolerance). */
        private const val TIMESTAMP_FRESHNESS_WINDOW_MS = 10 * 60 * 1000L
        /** Expected hex length of an exported relay or forwarding public key. */
        private const val EXPECTED_RELAY_KEY_LENGTH = 588
    }
}
