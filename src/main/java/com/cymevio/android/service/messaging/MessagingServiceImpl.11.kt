package com.cymevio.android.service.messaging

import android.net.Uri
import android.util.Log
import com.cymevio.android.domain.model.FileTransferProgress
import com.cymevio.android.domain.repository.CryptoKeyProvider
import com.cymevio.android.domain.repository.UserPreferencesRepository
import com.cymevio.android.service.identity.BilateralHandshakeService
import java.util.LinkedHashMap
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

@Singleton
class MessagingServiceImpl @Inject constructor(
    private val messagingConnectionManager: MessagingConnectionManager,
    private val userPreferencesRepository: UserPreferencesRepository,
    private val cryptoKeyProvider: CryptoKeyProvider,
    private val storeForwardService: StoreForwardService,
    private val messageExpirationService: MessageExpirationService,
    private val fileTransferService: FileTransferService,
    private val bilateralHandshakeService: BilateralHandshakeService,
) : MessagingService {
    companion object {
        private const val TAG = "MessagingService"
    }

    /** Decryption key chain, built once and reused until [clearKeyChainCache] is called. */
    @Volatile
    private var cachedKeyChain: List<DecryptionKeyCandidate>? = null

    @Volatile
    private lateinit var scope: CoroutineScope

    private val isListening = AtomicBoolean(false)

    private val pendingUnverifiedMutex = Mutex()

    private val pendingUnverifiedRelayKeys = LinkedHashMap<String, PendingUnverifiedRelayKey>()

    internal suspend fun replayPendingRelayKey(instanceName: String, contactId: String) {
        // The entry is removed under the mutex, so concurrent callers replay a given instance's
        // key at most once.
        val pending = pendingUnverifiedMutex.withLock {
            pendingUnverifiedRelayKeys.remove(instanceName)
        } ?: return
        // Pending keys older than two minutes are dropped.
        if (System.currentTimeMillis() - pending.queuedAtMs > 120_000L) return
        try {
            handleRelayKeyExchange(pending.encodedData, contactId)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Log.w(TAG, "replayPendingRelayKey failed: ${e.message}")
        }
    }

    override fun stopListening() {
        synchronized(this) {
            // Only the caller that flips the flag from true to false cancels the scope and runs
            // the teardown below. A repeated or concurrent stop returns here without doing
            // anything.
            if (!isListening.compareAndSet(true, false)) return
            scope.cancel()
        }
        // Forces the next lookup to rebuild the chain from the keys present at that time.
        clearKeyChainCache()
        // Drain handshake-pending map so re-entry starts clean.
        runBlocking { bilateralHandshakeService.clearAllPendingOffers() }
        storeForwardService.stop()
        messageExpirationService.stop()
        messagingConnectionManager.stop()
    }

    fun clearKeyChainCache() {
        cachedKeyChain = null
    }

    /**
     * Returns the decryption key chain, preferring the cached one when available.
     * Candidate keys are tried in order:
     * 1. Current relay key
     * 2. Previous relay key
     * 3. Forwarding key
     * 4. Primary key from the user's keystore alias
     *
     * Callers must invoke [clearKeyChainCache] when the key material changes externally.
     */
    private suspend fun getDecryptionKeyChain(): List<DecryptionKeyCandidate> {
        // The read is unlocked, so concurrent first calls may each build a chain; the last one
        // written is kept.
        cachedKeyChain?.let { return it }
        val chain = buildDecryptionKeyChain()
        cachedKeyChain = chain
        return chain
    }

    private suspend fun buildDecryptionKeyChain(): List<DecryptionKeyCandidate> {
        val keys = mutableListOf<DecryptionKeyCandidate>()
        // Current relay key
        cryptoKeyProvider.getPrivateKey(cryptoKeyProvider.getRelayKeyAlias())?.let { relayKey ->
            keys.add(DecryptionKeyCandidate(key = relayKey, label = "relay"))
        }
        // Previous relay key
        cryptoKeyProvider.getPrivateKey(cryptoKeyProvider.getRelayKeyPreviousAlias())?.let { prevKey ->
            keys.add(DecryptionKeyCandidate(key = prevKey, label = "previousRelay"))
        }
        // Forwarding key
        cryptoKeyProvider.getPrivateKey(cryptoKeyProvider.getForwardingKeyAlias())?.let { fwdKey ->
            keys.add(DecryptionKeyCandidate(key = fwdKey, label = "forwarding"))
        }
        // Primary private key under the user's keystore alias, if one is set
        val prefs = userPreferencesRepository.getUserPreferences().first()
        val alias = prefs.keystoreAlias
        // An empty alias means no primary key, and the lookup is skipped.
        if (alias.isNotEmpty()) {
            cryptoKeyProvider.getPrivateKey(alias)?.let { primaryKey ->
                keys.add(DecryptionKeyCandidate(key = primaryKey, label = "primary"))
            }
        }
        // Throwing here skips the cache assignment, so the next call tries the lookup again.
        if (keys.isEmpty()) {
            throw MessagingException("No private keys available for decryption")
        }
        return keys
    }

    override fun sendFile(
        contactId: String,
        uri: Uri,
        displayFileName: String?,
    ): Flow<FileTransferProgress> {
        // Wrapping the call in a flow defers it until collection, and flowOn runs it on the
        // Default dispatcher.
        return flow { emitAll(fileTransferService.sendFile(contactId, uri, displayFileName)) }
            .flowOn(Dispatchers.Default)
    }

    override suspend fun cancelFileTransfer(transferId: String?) {
        fileTransferService.cancelTransfer(transferId)
    }
}
