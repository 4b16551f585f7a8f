package com.cymevio.android.service.messaging

import android.util.Log
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.FlowCollector

/**
 * Collector for [DataChannelClient.dataChannelReady].
 *
 * When the data channel opens, flushes any pending key exchange data for
 * this peer and marks it as sent. If nothing was pending and the contact has
 * a public key and instance name but no relay key yet, clears the sent flag
 * and sends the relay key to the peer.
 */
class RelayKeyFlushCollector(
    private val manager: MessagingConnectionManager,
    private val contactId: String,
    private val remotePeerId: String,
) : FlowCollector<Unit> {
    /**
     * Runs on every ready event, so a channel that reopens repeats the ready announcement and the
     * flush.
     */
    override suspend fun emit(value: Unit) {
        // Announce that the connection to this contact is ready.
        manager._connectionReady.tryEmit(contactId)

        try {
            // ── Flush pending key exchange data ─────────────────────────
            val pendingSignal = manager.relayKeyExchangeService.get().flushPendingForPeer(remotePeerId)
            // Pending key exchange data takes priority: the relay key is sent only when nothing
            // was pending.
            if (pendingSignal != null) {
                manager.sendMessage(contactId, pendingSignal)
                val instanceName = manager.contactRepository
                    .getContact(contactId)?.instanceName
                if (instanceName != null) {
                    // If the contact or its instance name is missing, the data is still sent but
                    // not marked as sent.
                    manager.relayKeyExchangeService.get().markSent(instanceName)
                }
            } else {
                // ── Flush pending relay key ──────────────────────────────
                val contactData = manager.contactRepository.getContact(contactId)
                val partnerPublicKey = contactData?.publicKey
                val instanceName = contactData?.instanceName
                // A null or blank relay key means none is stored yet, so only then is the key
                // sent.
                if (partnerPublicKey != null
                    && !partnerPublicKey.isEmpty()
                    && instanceName != null
                    && !instanceName.isEmpty()
                    && contactData?.relayKey.isNullOrBlank()
                ) {
                    val service = manager.relayKeyExchangeService.get()
                    // Reset the sent flag so the relay key is sent again
                    // on this channel.
                    service.clearSentFlag(instanceName)
                    // The inner catch keeps a failed send out of the outer error log.
                    try {
                        service.sendRelayKeyToPeer(contactId, remotePeerId, partnerPublicKey, instanceName)
                    } catch (e: CancellationException) {
                        throw e
                    } catch (e: Exception) {
                        // Best effort; a failed send is ignored.
                    }
                }
            }
        } catch (e: CancellationException) {
            // Cancellation is rethrown so that stopping the coroutine is not treated as a flush
            // error.
            throw e
        } catch (e: Exception) {
            // Only the first 8 characters of the contact id are logged.
            Log.e("MessagingConnectionManager", "Failed to flush pending relay key for ${contactId.take(8)}...", e)
        }
    }
}
