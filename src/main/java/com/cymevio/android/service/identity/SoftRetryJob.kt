package com.cymevio.android.service.identity

import android.util.Log
import com.cymevio.android.domain.model.Contact
import kotlinx.coroutines.sync.withLock

/**
 * Resends one pending verify offer to the peer keyed by peerInstance on a fixed schedule, reusing
 * sigA and the identity fields each time.
 */
internal class SoftRetryJob(
    private val service: BilateralHandshakeService,
    private val contact: Contact,
    private val identity: BilateralHandshakeService.Identity,
    private val sigA: String,
    private val auditAttemptId: java.util.UUID,
    private val peerInstance: String,
) {
    /**
     * Each round sleeps, then re-reads the pending offer under the service mutex, so an offer
     * removed elsewhere ends the job early.
     */
    suspend fun execute() {
        try {
            for (delayMs in BilateralHandshakeService.SOFT_RETRY_SCHEDULE_MS) {
                kotlinx.coroutines.delay(delayMs)
                val stillPending = service.mutex.withLock { service.pendingOffers[peerInstance] } ?: return
                val elapsed = System.currentTimeMillis() - stillPending.firstSentAtMs
                // Elapsed time counts from the first send, not from the start of this job.
                if (elapsed >= 60000L) return
                // The contact is reloaded each round so a changed public key and its fingerprint
                // are used; a deleted contact or missing key stops the retries.
                val freshContact = service.contactRepository.getContact(contact.id) ?: return
                val freshPk = freshContact.publicKey ?: return
                service.sendVerifyOffer(
                    contact.id, freshPk, identity.instanceHash, identity.createdAt,
                    stillPending.sidHex, stillPending.nonceAHex,
                    service.verificationCrypto.fingerprint(freshPk), sigA,
                )
                service.auditNarrator.recordStep(
                    auditAttemptId,
                    com.cymevio.android.domain.model.auditor.VerificationStepKind.SOFT_RETRY_FIRED,
                    contactId = contact.id,
                )
            }
            // ── T4: grace window expired ─────
            // Clear the outstanding offer, tick a strike and the circuit-breaker.
            val remainingMs = 60000L - BilateralHandshakeService.SOFT_RETRY_SCHEDULE_MS.sum()
            // For example, a schedule summing to 45000 ms leaves 15000 ms here, so the timeout
            // lands 60 s after the job starts.
            kotlinx.coroutines.delay(remainingMs)
            // The audit id is read before clearing, because clearing removes the entry that holds
            // it.
            val timeoutAuditId = service.mutex.withLock { service.pendingOffers[peerInstance]?.auditAttemptId }
            service.clearPendingOffer(peerInstance)
            Log.w("BilateralHandshake", "T4 HARD_TIMEOUT peer=${peerInstance.take(8)} — staying at S3")
            service.tickStrike(contact.id, peerInstance, "T4-hardTimeout-fire")
            // Always tick the circuit-breaker; remembers whether the threshold was crossed
            val crossedThreshold = try {
                // A returned count of 3 or more means the threshold was crossed; a failed
                // increment counts as not crossed.
                val newCount = service.contactRepository.incrementConsecutiveTimeouts(contact.id, 3)
                newCount >= 3
            } catch (e: kotlinx.coroutines.CancellationException) { throw e }
            catch (e: Exception) {
                Log.w("BilateralHandshake", "circuit-breaker tick failed (non-fatal): ${e.message}"); false
            }
            // Close the audit run of the pending offer as a hard timeout
            if (timeoutAuditId != null) {
                // The attempt number is the schedule length plus one, so the final timeout counts
                // as one step after the last resend.
                service.auditNarrator.finishWithTimeout(
                    timeoutAuditId, BilateralHandshakeService.SOFT_RETRY_SCHEDULE_MS.size + 1, crossedThreshold,
                    com.cymevio.android.domain.model.auditor.TimeoutSource.HARD_TIMEOUT,
                )
            }
        } catch (e: kotlinx.coroutines.CancellationException) {
            throw e   // propagate cancellation so structured concurrency works correctly
        } catch (e: Exception) {
            // Other failures are only logged, which skips the strike and circuit-breaker updates.
            Log.w("BilateralHandshake", "soft-retry job failed: ${e.message}")
        } finally {
            // Safety net: always terminate this audit run here, also on cancellation.
            service.auditNarrator.finishWithTimeout(
                auditAttemptId, 0, false,
                com.cymevio.android.domain.model.auditor.TimeoutSource.SAFETY_NET,
            )
        }
    }
}
