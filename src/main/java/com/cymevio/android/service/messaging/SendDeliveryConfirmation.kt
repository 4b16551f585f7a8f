package com.cymevio.android.service.messaging

import android.util.Log
import com.cymevio.android.domain.model.Contact
import kotlinx.coroutines.flow.first
import java.util.concurrent.CancellationException

/**
 * Build a delivery confirmation for the given message timestamp and send it
 * to the sender.
 *
 * Best-effort: a failed delivery confirmation should NOT fail the user-facing
 * message receive flow. Exceptions are logged and swallowed; cancellation is
 * rethrown.
 */
internal suspend fun MessagingServiceImpl.sendDeliveryConfirmationTask(
    senderContact: Contact,
    originalTimestampMs: Long,
    connectionContactId: String?
) {
    try {
        // Need the sender's public key to build the confirmation.
        val senderPublicKey = senderContact.publicKey
        // A null or empty key skips the confirmation without logging.
        if (senderPublicKey.isNullOrEmpty()) {
            return  // Can't confirm without a key
        }
        val userPrefs = userPreferencesRepository.userPreferences.first()
        if (userPrefs.instanceId.isEmpty()) {
            return  // No instance ID
        }
        // Self XT hash: SHA-256 of my instanceId, upper-cased.
        val myHash = encryptionService.sha256(userPrefs.instanceId).uppercase()
        // Birthdate: the stored createdAt of the current user, or the current
        // time if the user row is missing.
        val myBirthdate = userRepository.getCurrentUser()?.createdAt
            ?: System.currentTimeMillis()
        val dcJson = messagingProtocol.encodeDeliveryConfirmation(
            confirmedTimestampMs = originalTimestampMs,
            recipientPublicKey = senderPublicKey,
            recipientRelayKey = senderContact.relayKey,
            senderInstanceHash = myHash,
            senderBirthDate = myBirthdate
        )
        // Send to the connection that delivered the message
        val targetId = connectionContactId ?: senderContact.id
        // Try the DataChannel first when connected; the relay send below
        // always runs as well.
        if (messagingConnectionManager.hasConnection(targetId)) {
            try {
                messagingConnectionManager.sendMessage(targetId, dcJson)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                Log.w("MessagingService", "Delivery confirmation DC send failed (falling back to relay)", e)
            }
        }
        // Runs even after a successful DataChannel send, so the confirmation may arrive twice. A
        // relay failure is caught and logged below.
        relayTransport.send(targetId, dcJson, "delivery-confirmation")
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        Log.w("MessagingService", "Failed to send delivery confirmation (best-effort)", e)
    }
}
