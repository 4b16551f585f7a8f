package com.cymevio.android.service.messaging

import android.util.Log
import com.cymevio.android.domain.model.CallStatus
import com.cymevio.android.domain.repository.ContactRepository
import com.cymevio.android.domain.repository.PeerDiscoveryRepository
import com.cymevio.android.service.call.CallManager
import com.cymevio.android.service.identity.BilateralHandshakeService
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Semaphore

@Singleton
class MessagingServiceImpl @Inject constructor(
    private val messagingConnectionManager: MessagingConnectionManager,
    private val contactRepository: ContactRepository,
    private val peerDiscoveryRepository: PeerDiscoveryRepository,
    private val relayKeyExchangeService: RelayKeyExchangeService,
    private val callManager: CallManager,
    private val bilateralHandshakeService: BilateralHandshakeService
) : MessagingService {

    companion object {
        private const val TAG = "MessagingService"

        /** Eşzamanlı cold-start recovery sınırı. */
        private const val COLD_START_RECOVERY_CONCURRENCY = 5
    }

    /**
     * Must be assigned before the sweep runs. Otherwise the first launch throws, and the catch
     * below only logs it.
     */
    @Volatile
    private lateinit var scope: CoroutineScope

    /** Per-contactId son recovery tetikleme zamanı. */
    private val recoveryCooldown = ConcurrentHashMap<String, Long>()

    /** Trusted, relay + public key'i olan ama hiç ACK almamış contact'lar için
     *  throttle'lı recovery başlatır ve hepsinin bitmesini bekler. */
    private suspend fun runColdStartRecoverySweep() {
        // Cancellation is rethrown so that coroutine cancellation is not swallowed as a sweep
        // failure.
        try {
            val contacts = contactRepository.getAllContacts()
            val candidates = contacts.filter { c ->
                c.trusted &&
                    !c.relayKey.isNullOrBlank() &&
                    !c.publicKey.isNullOrBlank() &&
                    c.lastAckReceivedAt == null
            }
            if (candidates.isEmpty()) return

            // A new semaphore for each sweep, shared by all its jobs, so at most 5 contacts are
            // processed at once.
            val throttle = Semaphore(COLD_START_RECOVERY_CONCURRENCY)
            val jobs = candidates.map { c ->
                scope.launch { sweepContact(throttle, c) }
            }
            // These jobs run in the class scope, not as children of the caller. Cancelling the
            // caller ends this wait but not the jobs already launched.
            jobs.forEach { it.join() }
        } catch (e: CancellationException) { throw e }
        catch (e: Exception) {
            Log.w(TAG, "cold-start sweep failed: ${e.message}")
        }
    }

    /**
     * Owner-key rotation sonrası stale entry reset.
     */
    private suspend fun handleOwnRotationConfirmed() {
        // In-call guard — aktif call sırasında reset yok.
        val callStatus = callManager.callState.value.status
        // A reset only runs when no call is active, meaning the status is IDLE or ENDED.
        if (callStatus != CallStatus.IDLE && callStatus != CallStatus.ENDED) {
            return
        }
        // Her contact (instanceName) için stale bilateral state'i temizle.
        try {
            // Contacts without an instanceName are skipped. The first failure stops clearing for
            // the remaining contacts, but the reset below still runs.
            contactRepository.getAllContacts().forEach { c ->
                val inst = c.instanceName ?: return@forEach
                bilateralHandshakeService.clearStateForPeer(inst)
            }
        } catch (e: CancellationException) { throw e }
        catch (e: Exception) {
            Log.w(TAG, "OWN_ROTATION clearState failed (non-fatal): ${e.message}")
        }
        try {
            messagingConnectionManager.resetForOwnRotation()
            relayKeyExchangeService.reset()
        } catch (e: CancellationException) { throw e }
        catch (e: Exception) {
            Log.w(TAG, "OWN_ROTATION reset failed: ${e.message}")
            // If the reset fails, discovery is skipped.
            return
        }
        try { peerDiscoveryRepository.discoverNow() } catch (e: CancellationException) { throw e }
        catch (e: Exception) { /* non-fatal */ }
    }

    /** Son tetiklemeden bu yana RECOVERY_COOLDOWN_MS geçtiyse (ya da hiç tetiklenmediyse) true. */
    private fun recoveryCooldownExpired(contactId: String): Boolean {
        val last = recoveryCooldown[contactId] ?: return true
        // With the interval at exactly RECOVERY_COOLDOWN_MS, the result is already true. If the
        // clock moves backwards, the result stays false.
        return System.currentTimeMillis() - last >= RECOVERY_COOLDOWN_MS
    }

    /** Contact için recovery tetikleme zamanını şimdi olarak kaydeder. */
    private fun markRecoveryFired(contactId: String) { recoveryCooldown[contactId] = System.currentTimeMillis() }

}
