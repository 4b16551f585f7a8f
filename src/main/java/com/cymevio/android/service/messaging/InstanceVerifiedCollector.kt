package com.cymevio.android.service.messaging

import android.util.Log

import com.cymevio.android.domain.model.InstanceVerifiedEvent

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector

/**
 * FlowCollector for instance-verified events.
 *
 * Re-fetches the contact by instance name, replays any pending relay key,
 * makes sure a connection to the contact exists and, for a trusted contact
 * with a relay key that has not yet received an ACK, advances the bilateral
 * handshake to S3. If the contact is gone, the event is dropped.
 */
class InstanceVerifiedCollector(
    private val impl: MessagingServiceImpl,
    private val scope: CoroutineScope
) : FlowCollector<InstanceVerifiedEvent> {
    override suspend fun emit(event: InstanceVerifiedEvent) {
        // The checks below read trusted, relayKey and lastAckReceivedAt from this fresh read, not
        // from the event.
        val freshContact = impl.contactRepository.getContactByInstanceName(event.instanceName)
        if (freshContact == null) {
            Log.w(
                "MessagingService",
                "post-T1 handler: no contact for instance=${event.instanceName.take(8)}"
            )
            return@emit
        }
        val contactId = freshContact.id

        // This call sits outside any try, so if it throws, the handler ends before the connection
        // and handshake steps.
        impl.replayPendingRelayKey(event.instanceName, contactId)
        // A failed connection attempt is logged and does not stop the handshake step.
        try {
            impl.messagingConnectionManager.ensureConnection(contactId)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Log.w(
                "MessagingService",
                "post-T1 ensureConnection failed for ${contactId.take(8)}: ${e.message}"
            )
        }

        // Only a trusted contact with a relay key and no ACK received yet
        // advances to S3.
        try {
            if (freshContact.trusted &&
                !freshContact.relayKey.isNullOrBlank() &&
                freshContact.lastAckReceivedAt == null
            ) {
                impl.bilateralHandshakeService.onReachedS3(freshContact)
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // Only logged; nothing here retries the handshake for this event.
            Log.w("MessagingService", "post-T1 onReachedS3 failed: ${e.message}")
        }
    }
}
