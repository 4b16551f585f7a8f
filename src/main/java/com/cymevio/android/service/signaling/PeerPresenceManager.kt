package com.cymevio.android.service.signaling

import android.util.Log
import com.cymevio.android.BuildConfig
import com.cymevio.android.domain.model.ConnectionState
import com.cymevio.android.domain.repository.ContactRepository
import com.cymevio.android.domain.repository.PeerPresenceRepository
import com.cymevio.android.domain.signaling.PeerIdGenerator
import com.cymevio.android.domain.signaling.PeerJSClient
import com.cymevio.android.domain.signaling.PeerJSServerMessage
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Tracks which peers are currently online.
 *
 * Listens for peerOnline/peerOffline messages from the PeerJS signaling server
 * and maintains a map of currently connected peers keyed by their identity hash.
 */
@Singleton
class PeerPresenceManager @Inject constructor(
    private val peerJSClient: PeerJSClient,
    private val peerIdGenerator: PeerIdGenerator,
    private val contactRepository: ContactRepository,
    private val peerDiscoveryService: PeerDiscoveryService
) : PeerPresenceRepository {

    companion object {
        private const val TAG = "PeerPresenceManager"

        /**
         * Empty-instance identity hash (SHA256 of empty input).
         */
        private const val EMPTY_INSTANCE_HASH =
            "E3B0C44298FC1C149AFBF4C8996FB92427AE41E4649B934CA495991B7852B855"

        /**
         * Grace period before processing an offline event when the WebSocket is connected.
         */
        private const val OFFLINE_GRACE_CONNECTED_MS = 5000L

        /**
         * Grace period before processing an offline event when the WebSocket is disconnected.
         */
        private const val OFFLINE_GRACE_DISCONNECTED_MS = 10000L
    }

    /**
     * This is a var because stop() cancels it and a cancelled scope cannot launch again, so a
     * later start() needs the fresh scope built there. SupervisorJob keeps a failure in one
     * collector or offline job from cancelling the others.
     */
    private var scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * Keys are always uppercase identity hashes.
     */
    private val _onlinePeers = MutableStateFlow<Map<String, OnlinePeer>>(emptyMap())

    /** Mutex for thread-safe access to online peers. */
    private val peersMutex = Mutex()

    /**
     * Pending debounced offline jobs, keyed by user's identity hash.
     * Offline events are processed after a grace period; a peerOnline for the same
     * user within that period cancels the job.
     */
    private val pendingOfflineJobs = mutableMapOf<String, Job>()

    /** Currently online peers, keyed by their identity hash. */
    val onlinePeers: StateFlow<Map<String, OnlinePeer>> = _onlinePeers.asStateFlow()

    private val isStarted = AtomicBoolean(false)

    fun start() {
        // Only the caller that flips the flag from false to true launches the collectors, so
        // repeated start() calls do not add duplicates.
        if (!isStarted.compareAndSet(false, true)) return

        // Locking on this keeps the launches from interleaving with the scope swap in stop().
        synchronized(this) {
            // Listen for incoming peer online/offline messages
            scope.launch {
                peerJSClient.incomingMessages.collect(PresenceMessageCollector(this@PeerPresenceManager))
            }

            // Clear all presence after disconnect
            scope.launch {
                // On Disconnected, presence is cleared at once. clearAllOnlinePeers also cancels
                // pending grace jobs, so no delayed offline runs after the clear.
                peerJSClient.connectionState.collect(ConnectionStateCollector(this@PeerPresenceManager))
            }
        }
    }

    fun stop() {
        if (!isStarted.compareAndSet(true, false)) return
        synchronized(this) {
            // Pending offline jobs are children of this scope and are cancelled with it. Contacts
            // in the database are not marked disconnected here.
            scope.cancel()
            scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
            runBlocking {
                peersMutex.withLock {
                    _onlinePeers.value = emptyMap()
                    pendingOfflineJobs.clear()
                }
            }
        }
    }

    /**
     * Get connected peer info for a specific user.
     */
    fun getOnlinePeer(nameHash: String): OnlinePeer? {
        // Keys are stored uppercase, so the argument is uppercased to match hashes given in any
        // letter case.
        return _onlinePeers.value[nameHash.uppercase()]
    }

    /**
     * Find a currently-online peer by instanceName alone.
     * Scans _onlinePeers for entries with matching instanceName.
     * Returns the OnlinePeer if found, null otherwise.
     */
    fun getOnlinePeerByInstanceName(instanceName: String): OnlinePeer? {
        // When several entries share the instanceName, whichever the map yields first is returned.
        return _onlinePeers.value.values.firstOrNull { it.instanceName == instanceName }
    }

    internal suspend fun handlePeerOnline(peerId: String) {
        // Skip malformed peerIds
        if (!peerIdGenerator.isValidPeerId(peerId)) return

        val userHash = peerIdGenerator.extractUserHash(peerId)
        val instanceName = peerIdGenerator.extractInstanceName(peerId)
        val publicKey = peerIdGenerator.extractPublicKey(peerId)

        // Only the hash and the instanceName are required. publicKey may be null and is still
        // stored.
        if (userHash == null || instanceName == null) return

        // Skip empty-instance hash
        if (instanceName.uppercase() == EMPTY_INSTANCE_HASH) return

        val normalizedUserHash = userHash.uppercase()

        // Cancelling here lets a reconnect during the grace period keep the peer online. Jobs
        // under other keys with the same instanceName must go too, because executeOffline removes
        // every entry with that instanceName, which would include the entry written below.
        peersMutex.withLock {
            // Cancel pending offline grace job for any of the user's hashes
            // (current key OR stale keys sharing the same instanceName)
            pendingOfflineJobs.remove(normalizedUserHash)?.cancel()
            _onlinePeers.value
                .filter { it.value.instanceName == instanceName && it.key != normalizedUserHash }
                .keys.forEach { staleHash ->
                    pendingOfflineJobs.remove(staleHash)?.cancel()
                }
        }

        // Build the OnlinePeer value once
        val newPeer = OnlinePeer(
            peerId = peerId,
            userHash = normalizedUserHash,
            instanceName = instanceName,
            publicKey = publicKey
        )

        // Pre-fetch contact info before the map write so the cross-referencing store below can use it
        val contact = contactRepository.getContactByInstanceName(instanceName)
            ?.takeIf { isSameKeyOrUnset(it.publicKey, publicKey) }
        // The contact lookup is a suspending repository call, so it runs between the two locked
        // sections rather than while holding peersMutex.
        val contactNameHash = contact?.nameHash?.uppercase()

        // Remove stale map entries sharing the same instanceName under a different identity hash.
        peersMutex.withLock {
            // The map is copied, edited and assigned once, so collectors of onlinePeers never see
            // a half-applied change.
            currentCoroutineContext().ensureActive()
            val currentPeers = _onlinePeers.value.toMutableMap()
            val staleMapKeys = currentPeers
                .filter { it.value.instanceName == instanceName && it.key != normalizedUserHash }
                .keys.toList()
            if (staleMapKeys.isNotEmpty()) {
                if (BuildConfig.DEBUG) {
                    staleMapKeys.forEach { key ->
                        Log.i(TAG, "Removing stale peer entry: ${key.take(8)}... (replaced by ${normalizedUserHash.take(8)}...)")
                    }
                }
                staleMapKeys.forEach { currentPeers.remove(it) }
            }
            val existingPeer = currentPeers[normalizedUserHash]
            if (existingPeer != null) {
                // Deduplicate reconnects with the same userHash:
                // - If the new peer has a publicKey: replace the stored peer
                // - If the new peer has no publicKey: replace only when the stored peer has none either
                if (publicKey.isNullOrEmpty()) {
                    val storedPublicKey = existingPeer.publicKey
                    if (storedPublicKey.isNullOrEmpty()) currentPeers[normalizedUserHash] = newPeer
                } else {
                    currentPeers[normalizedUserHash] = newPeer
                }
            } else {
                // New peer, add it
                currentPeers[normalizedUserHash] = newPeer
            }
            // Cross-reference: also store under the contact's nameHash when it differs
            // from normalizedUserHash. This lets getOnlinePeer() find the peer both by
            // the new identity hash AND by the stored contact nameHash.
            if (contactNameHash != null && contactNameHash != normalizedUserHash) {
                if (BuildConfig.DEBUG) {
                    Log.i(TAG, "Cross-referencing: storing peer under contact nameHash ${contactNameHash.take(8)}... (peer userHash=${normalizedUserHash.take(8)}...)")
                }
                currentPeers[contactNameHash] = newPeer
            }
            _onlinePeers.value = currentPeers
        }

        // Update contact connection status and store peer info in database
        updateContactStatus(normalizedUserHash, instanceName, publicKey, true)
    }

    internal suspend fun handlePeerOffline(peerId: String) {
        val userHash = peerIdGenerator.extractUserHash(peerId) ?: return
        val normalizedUserHash = userHash.uppercase()

        // Grace period based on current WebSocket connection state.
        val gracePeriod = if (peerJSClient.isConnected()) {
            OFFLINE_GRACE_CONNECTED_MS
        } else {
            OFFLINE_GRACE_DISCONNECTED_MS
        }

        peersMutex.withLock {
            currentCoroutineContext().ensureActive()
            // Cancel any existing pending job for this user before scheduling new one
            pendingOfflineJobs.remove(normalizedUserHash)?.cancel()

            // Schedule debounced offline processing
            pendingOfflineJobs[normalizedUserHash] = scope.launch {
                // A PeerOnline for the same hash during this delay cancels the job, so
                // executeOffline never runs.
                PeerOfflineGraceTask(gracePeriod, this@PeerPresenceManager, normalizedUserHash, peerId).run(this)
            }
        }
    }

    /**
     * Execute the actual offline logic after the grace period.
     * Removes the peer from the online map and updates contact status.
     */
    internal suspend fun executeOffline(normalizedUserHash: String, peerId: String) {
        val instanceName: String?
        peersMutex.withLock {
            // The job only removes its own map slot and does not cancel itself. A newer job for
            // the same key would have cancelled this one before being stored.
            currentCoroutineContext().ensureActive()
            pendingOfflineJobs.remove(normalizedUserHash)
            // Capture instanceName before removing from map
            val existingPeer = _onlinePeers.value[normalizedUserHash]
            // When no entry exists under this hash, the instanceName parsed from peerId is used.
            // Entries under other hashes for that instance are still cleared, and the contact can
            // still be found by instanceName.
            instanceName = existingPeer?.instanceName ?: peerIdGenerator.extractInstanceName(peerId)
            val currentPeers = _onlinePeers.value.toMutableMap()
            currentPeers.remove(normalizedUserHash)
            // Also remove stale entries sharing the same instanceName
            instanceName?.let { name ->
                currentPeers.filter { it.value.instanceName == name }
                    .keys.forEach { currentPeers.remove(it) }
            }
            _onlinePeers.value = currentPeers
        }

        // Update contact connection status.
        // Pass instanceName so the contact can also be found by instanceName
        updateContactStatus(normalizedUserHash, instanceName, null, false)
    }

    /**
     * Schedule peer offline processing with a grace period.
     *
     * Cancels any existing offline job for the same peer,
     * then schedules a new job on scope.
     */
    suspend fun schedulePeerOffline(nameHash: String) {
        // This shares pendingOfflineJobs with handlePeerOffline, so a call for a hash replaces any
        // offline job already pending for that hash, whichever path scheduled it.
        val normalizedHash = nameHash.uppercase()
        val gracePeriod = if (peerJSClient.isConnected()) {
            OFFLINE_GRACE_CONNECTED_MS
        } else {
            OFFLINE_GRACE_DISCONNECTED_MS
        }

        peersMutex.withLock {
            // Cancel any existing offline job for this hash
            pendingOfflineJobs.remove(normalizedHash)?.cancel()

            // Schedule a single combined grace period: remove from map + update status
            pendingOfflineJobs[normalizedHash] = scope.launch {
                ScheduledPeerOfflineTask(gracePeriod, this@PeerPresenceManager, normalizedHash).run(this)
            }
        }
    }

    /**
     * Execute the offline logic for a scheduled job.
     * Removes the peer from [_onlinePeers] and updates its contact status in the database.
     * Called when the grace period expires.
     */
    internal suspend fun executeScheduledOffline(normalizedHash: String) {
        peersMutex.withLock {
            currentCoroutineContext().ensureActive()
            pendingOfflineJobs.remove(normalizedHash)
            val currentPeers = _onlinePeers.value.toMutableMap()
            val removedPeer = currentPeers.remove(normalizedHash)
            // Also remove stale entries sharing the same instanceName
            if (removedPeer != null) {
                currentPeers.filter { it.value.instanceName == removedPeer.instanceName }
                    .keys.forEach { currentPeers.remove(it) }
            }
            _onlinePeers.value = currentPeers
        }
        // No instanceName is passed, so the contact is looked up by nameHash only.
        updateContactStatus(normalizedHash, null, null, false)
    }

    /**
     * Finds the contact by nameHash, falling back to instanceName when the contact has
     * no stored publicKey or its stored publicKey matches this peer's publicKey.
     * Updates contact connection status and stores discovery info (publicKey/instanceName).
     * When the found contact's nameHash differs from this peer's hash, updates it.
     */
    private suspend fun updateContactStatus(
        nameHash: String,
        instanceName: String?,
        publicKey: String?,
        connected: Boolean
    ) {
        val contact = contactRepository.getContactByNameHash(nameHash)
            ?: instanceName?.let { name ->
                contactRepository.getContactByInstanceName(name)
                    ?.takeIf { isSameKeyOrUnset(it.publicKey, publicKey) }
                    ?.also { found ->
                    if (BuildConfig.DEBUG) {
                        Log.i(TAG, "Contact id=${found.id.take(8)}... matched by instanceName fallback " +
                            "(peer hash=${nameHash.take(8)}..., stored nameHash=${found.nameHash?.take(8)}...)")
                    }
                }
            }
            ?: return

        // Update contact's stored nameHash if it doesn't match this peer's identity hash.
        val contactNameHash = contact.nameHash?.uppercase()
        // Callers pass uppercase hashes, and the stored value is uppercased before comparing, so a
        // difference only in letter case never rewrites nameHash.
        if (contactNameHash != null && contactNameHash != nameHash) {
            contactRepository.updateNameHash(contact.id, nameHash)
            if (BuildConfig.DEBUG) {
                Log.i(TAG, "Updated nameHash for id=${contact.id.take(8)}...: ${contactNameHash.take(8)} → ${nameHash.take(8)}")
            }
        }

        // When disconnecting, only flip the contact if it is currently connected.
        if (!connected) {
            // The disconnect path returns here, so discovery info is only ever stored while
            // connecting.
            contactRepository.markDisconnectedIfConnected(contact.id)
            return
        }

        // Update connection status
        contactRepository.updateConnectionStatus(contact.id, connected)

        // Store the peer's current publicKey and instanceName when the contact has no publicKey yet
        if (contact.publicKey.isNullOrEmpty() && instanceName != null && publicKey != null) {
            contactRepository.storePeerDiscoveryInfo(contact.id, instanceName, publicKey)
            if (BuildConfig.DEBUG) {
                Log.i(TAG, "Stored peer info for contact id=${contact.id.take(8)}... " +
                    "inst=${instanceName.take(8)}")
            }
        }
    }

    /**
     * True when the contact has no stored publicKey yet or it equals the peer's publicKey.
     */
    private fun isSameKeyOrUnset(storedPublicKey: String?, peerPublicKey: String?): Boolean =
        storedPublicKey.isNullOrEmpty() || storedPublicKey == peerPublicKey

    /**
     * Clear all online peers and update their contacts' connection status.
     * Called on WebSocket disconnect.
     * Cancels any pending debounced offline jobs.
     */
    internal suspend fun clearAllOnlinePeers() {
        // Keys are taken under the lock and the database updates run after it is released. A peer
        // that was cross-referenced under two keys gets one update per key.
        val hashes = peersMutex.withLock {
            // Cancel all pending offline jobs
            pendingOfflineJobs.values.forEach { it.cancel() }
            pendingOfflineJobs.clear()
            val hashes = _onlinePeers.value.keys.toList()
            _onlinePeers.value = emptyMap()
            hashes
        }
        hashes.forEach { updateContactStatus(it, null, null, false) }
    }

    /**
     * Refresh online status for all contacts based on presence and discovery state.
     *
     * When PeerDiscoveryService has a different peerId for a contact's instanceName
     * than the presence map, the presence entry is replaced with the discovery data.
     */
    override suspend fun refreshContactStatuses() {
        // first() takes one snapshot of the contact list. Contacts added during the refresh are
        // not visited.
        val contacts = contactRepository.observeAllContacts().first()

        for (contact in contacts) {
            // Contacts without a nameHash cannot be keyed in the presence map and are skipped.
            val nameHash = contact.nameHash?.uppercase() ?: continue

            val discoveredPeer = peerDiscoveryService.getDiscoveredPeerInternal(nameHash)
                ?: contact.instanceName?.let { peerDiscoveryService.getDiscoveredPeerByInstanceName(it) }

            // Derive the online status and repair stale presence entries inside a single mutex lock.
            val isOnline = peersMutex.withLock {
                var online = _onlinePeers.value.containsKey(nameHash) ||
                    (contact.instanceName != null &&
                        _onlinePeers.value.values.any { it.instanceName == contact.instanceName })

                // Remove stale presence entries when discovery no longer has the peer.
                if (online && discoveredPeer == null) {
                    val currentPeers = _onlinePeers.value.toMutableMap()
                    currentPeers.remove(nameHash)
                    contact.instanceName?.let { name ->
                        currentPeers.filter { it.value.instanceName == name }
                            .keys.forEach { currentPeers.remove(it) }
                    }
                    _onlinePeers.value = currentPeers
                    online = false
                }

                // Replace a presence entry whose peerId differs from the discovery data
                // for the same instanceName.
                if (online && discoveredPeer != null && contact.instanceName != null) {
                    // When the contact's own hash has no entry, this falls back to any entry with
                    // the same instanceName.
                    val presencePeerByInstance = _onlinePeers.value[nameHash]
                        ?: _onlinePeers.value.values
                            .find { it.instanceName == contact.instanceName }
                    if (presencePeerByInstance != null &&
                        presencePeerByInstance.peerId != discoveredPeer.peerId
                    ) {
                        if (BuildConfig.DEBUG) {
                            Log.i(TAG, "Replacing stale presence peerId ${presencePeerByInstance.userHash.take(8)}... with discovery peerId ${discoveredPeer.userHash.take(8)}... for instanceName=${contact.instanceName?.take(8)}...")
                        }
                        val currentPeers = _onlinePeers.value.toMutableMap()
                        // Remove any entries for this instanceName,
                        // then write the current discovery data under this contact's nameHash.
                        currentPeers.filter { it.value.instanceName == contact.instanceName }
                            .keys.forEach { currentPeers.remove(it) }
                        // The discovery entry is stored under the contact's nameHash, not under
                        // discoveredPeer.userHash, so getOnlinePeer(contact.nameHash) finds it.
                        currentPeers[nameHash] = OnlinePeer(
                            peerId = discoveredPeer.peerId,
                            userHash = discoveredPeer.userHash.uppercase(),
                            instanceName = discoveredPeer.instanceName,
                            publicKey = discoveredPeer.publicKey
                        )
                        _onlinePeers.value = currentPeers
                    }
                }

                // If the WS is up and discovery has this user, they count as online for the DB.
                val connected = peerJSClient.isConnected()
                // The result can be true while online is false. The entry is then inserted below,
                // so the map agrees with the value written to the database.
                val result = online || (discoveredPeer != null && connected)

                if (discoveredPeer != null && connected && !online) {
                    // Insert a presence entry when discovery confirms the peer but
                    // presence has no matching entry.
                    _onlinePeers.value = _onlinePeers.value + (nameHash to OnlinePeer(
                        peerId = discoveredPeer.peerId,
                        userHash = discoveredPeer.userHash.uppercase(),
                        instanceName = discoveredPeer.instanceName,
                        publicKey = discoveredPeer.publicKey
                    ))
                }
                result
            }

            // Fill a missing contact publicKey from the discovery record.
            if (discoveredPeer != null) {
                val contactPublicKey = contact.publicKey
                val discoveredPublicKey = discoveredPeer.publicKey

                if (contactPublicKey.isNullOrEmpty() && !discoveredPublicKey.isNullOrEmpty()) {
                    try {
                        contactRepository.storePeerDiscoveryInfo(
                            contact.id,
                            discoveredPeer.instanceName,
                            discoveredPublicKey
                        )
                        if (BuildConfig.DEBUG) {
                            Log.i(TAG, "Stored peer info for contact id=${contact.id.take(8)}... from discovery refresh")
                        }
                    } catch (e: CancellationException) {
                        // Cancellation is rethrown so the refresh loop stops. Any other failure is
                        // only logged, and the remaining contacts are still processed.
                        throw e
                    } catch (e: Exception) {
                        Log.e(TAG, "Failed to verify contact id=${contact.id.take(8)}...", e)
                    }
                }
            }

            // Update database only when the status actually changed.
            if (contact.connected != isOnline) {
                if (!isOnline) {
                    contactRepository.markDisconnectedIfConnected(contact.id)
                } else {
                    contactRepository.updateConnectionStatus(contact.id, isOnline)
                }
            }
        }
    }
}
