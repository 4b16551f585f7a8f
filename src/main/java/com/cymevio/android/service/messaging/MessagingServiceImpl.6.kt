package com.cymevio.android.service.messaging

import android.util.Log
import com.cymevio.android.BuildConfig
import com.cymevio.android.domain.model.Contact
import com.cymevio.android.domain.repository.ContactRepository
import com.cymevio.android.domain.repository.UserPreferencesRepository
import com.cymevio.android.domain.repository.UserRepository
import com.cymevio.android.service.encryption.EncryptionService
import java.util.concurrent.CancellationException
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.first

@Singleton
class MessagingServiceImpl @Inject constructor(
    private val messagingConnectionManager: MessagingConnectionManager,
    private val messagingProtocol: MessagingProtocol,
    private val contactRepository: ContactRepository,
    private val userPreferencesRepository: UserPreferencesRepository,
    private val userRepository: UserRepository,
    private val relayTransport: RelayTransport,
    private val encryptionService: EncryptionService,
    private val relayKeyExchangeService: RelayKeyExchangeService
) : MessagingService {

    /**
     * Looks up the known contact matching `senderHash`, using
     * `fallbackContactId` as the routing hint.
     */
    private suspend fun findKnownSender(senderHash: String, fallbackContactId: String): Contact? =
        com.cymevio.android.service.messaging.findKnownSender(senderHash, fallbackContactId, contactRepository)

    /**
     * Fail-closed verification gate. Returns true only if the contact is a
     * verified connection peer.
     */
    private suspend fun isVerifiedConnectionPeer(contactId: String): Boolean =
        com.cymevio.android.service.messaging.isVerifiedConnectionPeer(contactId, contactRepository)

    override suspend fun sendReadReceipt(contactId: String, readUpToTimestampMs: Long) {
        // Every failure below is logged and swallowed, so a caller never sees an exception here
        // except cancellation.
        try {
            // Do NOT send a read receipt on an unverified wire.
            if (!isVerifiedConnectionPeer(contactId)) {
                if (BuildConfig.DEBUG) Log.w(TAG, "[GATE-P4-SEND] blocking read receipt: contact not mutually verified ${contactId.take(8)}…")
                return
            }

            val contact = contactRepository.getContact(contactId)
            if (contact == null) {
                Log.w(TAG, "Read receipt skipped: contact not found $contactId")
                return
            }

            val publicKeyBytes = contact.publicKey
            if (publicKeyBytes.isNullOrEmpty()) {
                Log.w(TAG, "Read receipt skipped: no public key for ${contactId.take(8)}...")
                return
            }

            val userPreferences = userPreferencesRepository.getUserPreferences().first()
            if (userPreferences.instanceId.isEmpty()) return

            // The sender is identified by the uppercased SHA-256 of this install's instanceId. An
            // empty instanceId has already returned above.
            val senderHash = encryptionService.sha256(userPreferences.instanceId).uppercase()

            val currentUser = userRepository.getCurrentUser()
            // With no current user, the current time stands in for the vault birth time.
            val vaultBirthTimeMs = currentUser?.createdAt ?: System.currentTimeMillis()

            val encoded = messagingProtocol.encodeReadReceipt(
                readUpToTimestampMs = readUpToTimestampMs,
                recipientPublicKey = publicKeyBytes,
                relayKey = contact.relayKey,
                senderHash = senderHash,
                vaultBirthTimeMs = vaultBirthTimeMs
            )

            // Try live DataChannel (fast path)
            val dcSent = if (messagingConnectionManager.hasConnection(contactId)) {
                // The result of this send only feeds the debug log. The relay send below runs
                // either way, so the peer may receive the same receipt twice.
                try {
                    messagingConnectionManager.sendMessage(contactId, encoded)
                    true
                } catch (e: CancellationException) {
                    // Rethrown so cancellation is not turned into a relay fallback.
                    throw e
                } catch (e: Exception) {
                    Log.w(TAG, "Read receipt DC send failed (falling back to relay)", e)
                    false
                }
            } else false

            // Native relay
            relayTransport.send(contactId, encoded, "read-receipt")

            if (BuildConfig.DEBUG) Log.d(TAG, "Read receipt sent to ${contactId.take(8)}... (dc=$dcSent, relay=true)")
        } catch (e: CancellationException) {
            // Cancellation is rethrown before the generic catch so the coroutine still stops when
            // cancelled.
            throw e
        } catch (e: Exception) {
            Log.w(TAG, "Failed to send read receipt to $contactId", e)
        }
    }

    private suspend fun maybeSendRelayKeyRefresh(contact: Contact) {
        // Re-reads the contact, since the passed-in copy may be stale.
        val latest = contactRepository.getContact(contact.id) ?: return
        val contactPubKey = latest.publicKey
        val instanceName = latest.instanceName
        if (contactPubKey.isNullOrEmpty()) return
        // A refresh is sent only when a public key and an instance name are known and no relay key
        // is stored yet. Any send failure is logged, not thrown.
        if (!latest.relayKey.isNullOrEmpty()) return
        if (instanceName == null) return
        Log.i(TAG, "Primary fallback detected, sending relay key refresh to ${contact.id.take(8)}...")
        try {
            relayKeyExchangeService.sendRelayKeyToPeer(
                peerContactId = latest.id,
                peerInstanceName = instanceName,
                peerPublicKey = contactPubKey,
                peerDisplayName = instanceName
            )
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Log.w(TAG, "Failed to send relay key refresh", e)
        }
    }

    companion object {
        private const val TAG = "MessagingService"
    }
}
