package com.cymevio.android.service.messaging

import android.util.Log
import com.cymevio.android.domain.repository.ContactRepository
import com.cymevio.android.domain.signaling.PeerJSClient
import com.cymevio.android.service.signaling.PeerPresenceManager
import java.util.concurrent.CancellationException
import javax.inject.Inject
import javax.inject.Singleton

/**
 * Relay transport via PeerJS server.
 */
@Singleton
class RelayTransport @Inject constructor(
    private val peerJSClient: PeerJSClient,
    private val peerPresenceManager: PeerPresenceManager,
    private val contactRepository: ContactRepository
) {

    companion object {
        private const val TAG = "RelayTransport"
    }

    val isAvailable: Boolean get() = peerJSClient.isConnected()

    /**
     * Sends data via relay server message.
     *
     * @param contactId The contact ID
     * @param encryptedData Encrypted data
     * @param correlationId Message correlation ID for ACK tracking
     * @return true if the message was sent, false otherwise
     */
    suspend fun send(contactId: String, encryptedData: String, correlationId: String): Boolean {
        // Checked before any lookup, so a disconnected client returns false without touching the
        // repository.
        if (!isAvailable) {
            Log.d(TAG, "Relay not available (signaling disconnected)")
            return false
        }

        Log.d(TAG, "Attempting relay send for correlation: ${correlationId.take(8)}...")

        // An unknown contact counts as a failed send, not an exception.
        val contact = contactRepository.getContact(contactId) ?: return false

        // Try to find online peer via nameHash first, then by instance name
        val peerId = contact.nameHash?.let {
            peerPresenceManager.getOnlinePeer(it)?.peerId
        } ?: contact.instanceName?.let {
            peerPresenceManager.getOnlinePeerByInstanceName(it)?.peerId
        } ?: return false

        return try {
            peerJSClient.sendRelayMessage(peerId, encryptedData, correlationId)
            // Verify signaling is still connected after send.
            if (!peerJSClient.isConnected()) {
                Log.w(TAG, "Relay sent but signaling disconnected during send — treating as failed")
                return false
            }
            true
        } catch (e: Exception) {
            // Coroutine cancellation must keep propagating; swallowing it here would report a
            // cancelled send as an ordinary failure.
            if (e is CancellationException) throw e
            Log.w(TAG, "Relay send failed: ${e.message}")
            false
        }
    }
}
