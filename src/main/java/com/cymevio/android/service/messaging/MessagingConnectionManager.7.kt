package com.cymevio.android.service.messaging

import android.util.Log
import com.cymevio.android.BuildConfig
import com.cymevio.android.domain.model.Contact
import com.cymevio.android.domain.repository.ContactRepository
import com.cymevio.android.domain.repository.PeerDataChannelStateProvider
import com.cymevio.android.domain.signaling.PeerIdGenerator
import com.cymevio.android.domain.signaling.PeerJSClient
import com.cymevio.android.domain.signaling.PeerJSServerMessage
import com.cymevio.android.service.auditor.ResponderInboundGauge
import com.cymevio.android.service.identity.HandshakeChannelSender
import com.cymevio.android.service.signaling.SignalingRouter
import com.cymevio.android.service.webrtc.DataChannelMessage
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.launch

@Singleton
class MessagingConnectionManager @Inject constructor(
    internal val peerJSClient: PeerJSClient,
    internal val peerIdGenerator: PeerIdGenerator,
    internal val contactRepository: ContactRepository,
    private val signalingRouter: SignalingRouter,
    internal val responderInboundGauge: ResponderInboundGauge,
) : HandshakeChannelSender, PeerDataChannelStateProvider {

    @Volatile
    private var signalingMessageCollectorJob: Job? = null

    @Volatile
    private var signalingStateCollectorJob: Job? = null

    @Volatile
    private var scope: CoroutineScope? = null

    /**
     * No replay and no buffer, so emit suspends until every current collector has taken the
     * message, and a message emitted with no collector is lost.
     */
    internal val _incomingMessages = MutableSharedFlow<IncomingMessage>()

    private suspend fun findContactByPeerId(peerId: String): Contact? {
        // Extract the user's name hash token from the PeerJS ID
        val rawToken = peerIdGenerator.extractUserHash(peerId) ?: return null

        // Normalize to uppercase for the DB query.
        val nameHashToken = rawToken.uppercase()

        // Primary lookup: by stable nameHash.
        contactRepository.getContactByNameHash(nameHashToken)?.let { return it }

        // Fallback lookup: by instanceName.
        val rawInstanceName = peerIdGenerator.extractInstanceName(peerId) ?: return null
        // Reached only when the name hash finds no contact; a peer id without an instance name
        // yields null.
        val contact = contactRepository.getContactByInstanceName(rawInstanceName) ?: return null

        if (BuildConfig.DEBUG) {
            // Only the first 8 characters of each identifier are logged.
            Log.i("MessagingConnectionManager", "Contact id=${contact.id.take(8)}... matched by instanceName fallback " +
                "(peer userHash=${nameHashToken.take(8)}..., stored nameHash=${contact.nameHash?.take(8)}...)")
        }
        return contact
    }

    private fun startSignalingMessageCollector(capturedScope: CoroutineScope) {
        signalingMessageCollectorJob = capturedScope.launch {
            // Messages are handled one at a time, so a slow handleIncomingRelay, or an emit
            // waiting on collectors, holds back later relays.
            signalingRouter.dataMessages.collect { message -> handleIncomingRelay(message) }
        }
    }

    private fun startSignalingStateCollector(capturedScope: CoroutineScope) {
        signalingStateCollectorJob = capturedScope.launch {
            peerJSClient.connectionState.collect { state -> handleConnectionState(state) }
        }
    }

    /**
     * Handle an incoming relay message (forwarded through PeerJS server).
     */
    internal suspend fun handleIncomingRelay(message: PeerJSServerMessage) {
        // A missing source, payload or data drops the relay without a log line.
        val srcPeerId = message.src ?: return
        val payload = message.payload ?: return
        val encryptedData = payload.data ?: return
        // Drop oversized relay payloads.
        if (encryptedData.length > 65536) {
            // The limit is in string characters; the UTF-8 bytes passed on can be larger.
            Log.w("MessagingConnectionManager", "Relay payload too large (${encryptedData.length} chars), dropping")
            return
        }

        // Only accept relays from known contacts.
        val contact = findContactByPeerId(srcPeerId)
        if (contact == null) {
            if (BuildConfig.DEBUG) Log.w("MessagingConnectionManager", "Relay message from unknown peer: ${srcPeerId.take(8)}...")
            return
        }

        // The gauge is counted before emit, so it includes messages still waiting on collectors
        // and messages no one collects.
        responderInboundGauge.onInboundEnqueued()
        _incomingMessages.emit(IncomingMessage(
            contactId = contact.id,
            message = DataChannelMessage(
                data = encryptedData.toByteArray(Charsets.UTF_8),
                isBinary = false
            )
        ))
    }

}
