package com.cymevio.android.service.messaging

import android.util.Log
import com.cymevio.android.domain.repository.PeerDataChannelStateProvider
import com.cymevio.android.domain.signaling.PeerJSClient
import com.cymevio.android.service.identity.HandshakeChannelSender
import com.cymevio.android.service.webrtc.RTCConnectionState
import java.util.concurrent.ConcurrentHashMap
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import org.json.JSONException

/**
 * Manages P2P messaging connections to contacts using WebRTC DataChannels.
 *
 * Handles:
 * - Connection cleanup, watchdogs and reconnect scheduling
 * - Text message, file segment and control message sending
 */
@Singleton
class MessagingConnectionManager @Inject constructor(
    private val peerJSClient: PeerJSClient
) : HandshakeChannelSender, PeerDataChannelStateProvider {

    @Volatile
    private var scope = CoroutineScope(Dispatchers.Default + SupervisorJob())
    /**
     * All of these maps are keyed by contactId and must be cleared together.
     * cleanupFailedConnection is the single place that does this.
     */
    private val connections = ConcurrentHashMap<String, DataChannelClient>()
    private val iceCandidateJobs = ConcurrentHashMap<String, Job>()
    private val messageCollectionJobs = ConcurrentHashMap<String, Job>()
    private val relayKeyFlushJobs = ConcurrentHashMap<String, Job>()
    private val connectionIds = ConcurrentHashMap<String, String>()

    /** Contacts with an outgoing offer that has not been completed yet. */
    private val pendingOutgoingOffers = ConcurrentHashMap.newKeySet<String>()

    /**
     * Tracks the creation timestamp of each messaging DataChannelClient.
     * Used by [teardownStaleConnection] to identify stale connections.
     */
    private val connectionCreatedAt = ConcurrentHashMap<String, Long>()

    /** Per-contact reconnect attempt counters. */
    private val reconnectAttempts = ConcurrentHashMap<String, Int>()

    /** Per-contact reconnect Job references for deduplication. */
    private val reconnectJobs = ConcurrentHashMap<String, Job>()

    /**
     * Per-contact watchdog Jobs that clean up stuck connections after a timeout.
     * Fires if the DataChannel is not READY after 30 seconds.
     */
    private val watchdogJobs = ConcurrentHashMap<String, Job>()

    /** Per-contact connection state observer Jobs — detects RTC CLOSED state. */
    private val connectionStateJobs = ConcurrentHashMap<String, Job>()

    /**
     * Clean up a connection whose DataChannel never became usable.
     *
     * Removes all map entries and cancels the per-contact jobs. The
     * [DataChannelClient] itself is not closed here.
     */
    private fun cleanupFailedConnection(contactId: String) {
        // Every per-contact map is cleared here, but reconnectAttempts and reconnectJobs are kept,
        // so the reconnect limit still applies across cleanups.
        pendingOutgoingOffers.remove(contactId)
        connections.remove(contactId)
        connectionIds.remove(contactId)
        connectionCreatedAt.remove(contactId)
        iceCandidateJobs.remove(contactId)?.cancel()
        messageCollectionJobs.remove(contactId)?.cancel()
        relayKeyFlushJobs.remove(contactId)?.cancel()
        watchdogJobs.remove(contactId)?.cancel()
        connectionStateJobs.remove(contactId)?.cancel()
    }

    /**
     * Sets a 30-second watchdog that cleans up the connection if the DataChannel
     * hasn't become READY.
     */
    private fun startDataChannelWatchdog(contactId: String, client: DataChannelClient) {
        watchdogJobs.remove(contactId)?.cancel()
        watchdogJobs[contactId] = scope.launch {
            // Stops the watchdog early once the channel is ready
            val openJob = launch {
                client.connectionState.first { client.isReady }
                // Removing the entry before cancelling stops a later cleanup from cancelling it
                // again. Because openJob is a child of the watchdog coroutine, this cancel also
                // ends the pending delay, so a ready channel is never cleaned up.
                watchdogJobs.remove(contactId)?.cancel()
            }
            delay(30_000)
            openJob.cancel()
            if (!isActive) return@launch
            // A newer client may have replaced this one for the same contact. Only the client this
            // watchdog was started for is cleaned up, so a fresh connection is not torn down.
            if (connections[contactId] !== client) return@launch
            Log.w(TAG, "Data channel watchdog fired for ${contactId.take(8)}... — cleaning up stuck connection")
            // This cancels the watchdog's own Job, which is held in watchdogJobs. The close and
            // reconnect calls below do not suspend, so they still run.
            cleanupFailedConnection(contactId)
            // cleanupFailedConnection only drops references, so the client has to be closed here.
            try { client.close() } catch (_: Exception) {}
            scheduleMessagingReconnect(contactId)
        }
    }

    /** Collects connection state and triggers cleanup on CLOSED. */
    private fun startConnectionStateObserver(contactId: String, client: DataChannelClient) {
        connectionStateJobs.remove(contactId)?.cancel()
        connectionStateJobs[contactId] = scope.launch {
            client.connectionState.collect { state ->
                if (state == RTCConnectionState.CLOSED && connections[contactId] === client) {
                    cleanupFailedConnection(contactId)
                    scheduleMessagingReconnect(contactId)
                }
            }
        }
    }

    /**
     * Schedules a reconnect attempt for messaging after a disconnect or failure.
     */
    private fun scheduleMessagingReconnect(contactId: String) {
        // The limit is checked before launching, and the counter is bumped inside the job. With a
        // maximum of 3, the fourth request for a contact is dropped with a warning.
        val attempts = reconnectAttempts.getOrDefault(contactId, 0)
        if (attempts >= MAX_MESSAGING_RECONNECT_ATTEMPTS) {
            Log.w(TAG, "Max messaging reconnect attempts ($MAX_MESSAGING_RECONNECT_ATTEMPTS) reached for ${contactId.take(8)}...")
            return
        }
        // Cancelling the previous job means only the most recent reconnect request for a contact
        // runs.
        reconnectJobs.remove(contactId)?.cancel()
        reconnectJobs[contactId] = scope.launch {
            reconnectAttempts[contactId] = attempts + 1
            // This only removes a client that is not ready and at least 30 s old. A ready or
            // younger connection stays in place when ensureConnection runs.
            teardownStaleConnection(contactId)
            ensureConnection(contactId)
        }
    }

    /**
     * Sends a text message to the currently connected peer via DataChannel.
     */
    @Throws(MessagingException::class, JSONException::class)
    override fun sendMessage(contactId: String, message: String) {
        val client = connections[contactId]
        if (client == null) {
            throw MessagingException(
                "No connection for contact: ${contactId.take(8)}.... Call ensureConnection() first."
            )
        }

        if (!client.isReady) {
            throw MessagingException(
                "Connection not ready for contact: ${contactId.take(8)}... (state: ${client.connectionState.value})"
            )
        }

        // With no local peer id the envelope carries an empty id instead of failing.
        // sendControlMessage skips the send in that case.
        val localPeerId = peerJSClient.currentPeerId ?: ""
        val wrapped =
            org.json.JSONObject().apply {
                put("id", localPeerId)
                put("username", org.json.JSONObject.NULL)
                put(
                    "contents",
                    org.json.JSONObject().apply {
                        put("type", "textMessage")
                        put("from", localPeerId)
                        put("messageData", message)
                    }
                )
            }.toString()

        try {
            client.sendMessage(wrapped)
        } catch (ce: kotlinx.coroutines.CancellationException) {
            throw ce
        } catch (e: Exception) {
            throw MessagingException(
                "Send failed for contact: ${contactId.take(8)}... (connection closed concurrently?)",
                e
            )
        }
    }

    /**
     * Sends pre-encoded chunked file segment data via DataChannel for a given
     * contact. Uses the same envelope as sendMessage() but with type
     * "fileSegment" instead of "textMessage".
     */
    fun sendFileSegment(contactId: String, segmentData: String) {
        val client =
            connections[contactId]
                ?: throw MessagingException(
                    "No connection for contact: ${contactId.take(8)}.... Call ensureConnection() first."
                )

        if (!client.isReady) {
            throw MessagingException(
                "Connection not ready for contact: ${contactId.take(8)}... (state: ${client.connectionState.value})"
            )
        }

        val localPeerId = peerJSClient.currentPeerId ?: ""
        val wrapped =
            org.json.JSONObject().apply {
                put("id", localPeerId)
                put("username", org.json.JSONObject.NULL)
                put(
                    "contents",
                    org.json.JSONObject().apply {
                        put("type", "fileSegment")
                        put("from", localPeerId)
                        put("messageData", segmentData)
                    }
                )
            }.toString()

        try {
            client.sendMessage(wrapped)
        } catch (ce: kotlinx.coroutines.CancellationException) {
            throw ce
        } catch (e: Exception) {
            throw MessagingException(
                "File segment send failed for contact: ${contactId.take(8)}...",
                e
            )
        }
    }

    /**
     * Sends a control message via DataChannel.
     * Silently ignored if channel is not open — control messages are best-effort.
     */
    @Throws(JSONException::class)
    fun sendControlMessage(contactId: String, type: String, payload: String) {
        // Control messages never throw for a missing or unready channel. They return silently
        // instead.
        val client = connections[contactId] ?: return
        if (!client.isReady) return

        val localPeerId = peerJSClient.currentPeerId ?: return
        val wrapped =
            org.json.JSONObject().apply {
                put("id", localPeerId)
                put("username", org.json.JSONObject.NULL)
                put(
                    "contents",
                    org.json.JSONObject().apply {
                        put("type", type)
                        put("from", localPeerId)
                        put("messageData", payload)
                    }
                )
            }.toString()

        // Any send failure is swallowed, including cancellation, in keeping with best-effort
        // delivery.
        try {
            client.sendMessage(wrapped)
        } catch (_: Exception) {
        }
    }

    /**
     * Suspends until the DataChannel's send buffer drains below the low threshold.
     * Returns false if no ready connection exists.
     */
    suspend fun awaitBufferDrain(contactId: String): Boolean {
        val client = connections[contactId] ?: return false
        if (!client.isReady) return false
        // Unlike isBufferFull, this requires the channel to be ready before it waits.
        return client.awaitBufferBelow()
    }

    /**
     * Returns true if the DataChannel's send buffer is at or above the high watermark.
     */
    fun isBufferFull(contactId: String): Boolean {
        val client = connections[contactId] ?: return false
        // 262_144 bytes is 256 KiB. A contact with no connection is reported as not full.
        return client.bufferedAmount() >= BUFFER_HIGH_WATERMARK_BYTES
    }

    override fun hasConnection(contactId: String): Boolean {
        val client = connections[contactId]
        return client != null && client.isReady
    }

    /**
     * Tear down a stale messaging connection that hasn't achieved DataChannel
     * readiness within [maxAgeMs].
     *
     * Only targets connections that exist but have NOT reached DataChannel
     * readiness. Ready connections are left untouched.
     *
     * @return true if a stale connection was found and torn down, false otherwise
     */
    suspend fun teardownStaleConnection(
        contactId: String,
        maxAgeMs: Long = 30_000L
    ): Boolean {
        val client = connections[contactId] ?: return false

        // Never tear down a ready (working) connection
        if (client.isReady) return false

        // Check creation timestamp — if created recently, may still be in-flight
        val createdAt = connectionCreatedAt[contactId] ?: return false
        val ageMs = System.currentTimeMillis() - createdAt
        // With the default 30_000 ms, a client created 20_000 ms ago is left alone, while one
        // created 31_000 ms ago is torn down.
        if (ageMs < maxAgeMs) return false

        Log.w(TAG, "Tearing down stale connection for ${contactId.take(8)}... (age=${ageMs}ms, no DataChannel)")

        try { client.close() } catch (_: Exception) {}
        cleanupFailedConnection(contactId)

        pendingOutgoingOffers.remove(contactId)

        return true
    }

    /**
     * Migrate a messaging connection to a new remotePeerId.
     *
     * Remaps the connection id of an existing connection to the new peer ID and
     * restarts the ICE candidate forwarder and relay key flush listener to target it.
     */
    fun remapConnection(contactId: String, newRemotePeerId: String) {
        val client = connections[contactId] ?: return
        // Only the first 20 characters of the peer id are used. A 36-character id yields
        // "messaging-" plus its first 20 characters.
        val newConnectionId = "messaging-${newRemotePeerId.take(20)}"

        connectionIds[contactId] = newConnectionId

        // Restart ICE candidate forwarder targeting the new peer ID
        startIceCandidateForwarding(contactId, newRemotePeerId, client)
        startRelayKeyFlushListener(contactId, newRemotePeerId, client)
    }

    /**
     * Returns the current connection state — delegated from the DataChannelClient.
     */
    fun getConnectionState(contactId: String): RTCConnectionState {
        // A contact with no connection is reported as CLOSED, the same as a closed channel.
        return connections[contactId]?.connectionState?.value ?: RTCConnectionState.CLOSED
    }

    private companion object {
        private const val TAG = "MessagingConnectionManager"
        private const val MAX_MESSAGING_RECONNECT_ATTEMPTS = 3
        private const val BUFFER_HIGH_WATERMARK_BYTES = 262_144L
    }

}

class MessagingException(message: String, cause: Throwable? = null) : Exception(message, cause)
