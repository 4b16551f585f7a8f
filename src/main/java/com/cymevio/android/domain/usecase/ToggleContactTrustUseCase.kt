package com.cymevio.android.domain.usecase

import com.cymevio.android.domain.log.Logger
import com.cymevio.android.domain.model.InstanceVerifiedEvent
import com.cymevio.android.domain.repository.ContactRepository
import com.cymevio.android.domain.repository.InstanceVerifiedEmitter
import java.util.concurrent.CancellationException
import javax.inject.Inject

/**
 * Toggles [contactId]'s `trusted` flag and, when the flip is going from
 * untrusted to trusted, emits the [InstanceVerifiedEvent] for that contact.
 *
 * The use case captures the *exact* contact being toggled by id. The event
 * is only built when both the display name and the instance name pass
 * [InstanceVerifiedEvent.create]'s validation.
 */
class ToggleContactTrustUseCase @Inject constructor(
    private val contactRepository: ContactRepository,
    private val instanceVerifiedEmitter: InstanceVerifiedEmitter,
    private val logger: Logger,
) {
    sealed interface Result {
        data object Success : Result
        data object ContactNotFound : Result

        /**
         * Trust flip failed safely — the contact's `trusted` flag is
         * unchanged AND no `InstanceVerifiedEvent` was emitted. Triggered
         * when [ContactRepository.getContact] or
         * [ContactRepository.updateTrustStatus] throws.
         */
        data object PersistFailed : Result

        /**
         * Trust-toggle attempted but payload-identity validation rejected
         * the (displayName, instanceName) pair, so nothing was written and
         * no event was emitted.
         */
        data object PayloadInvalid : Result
    }

    suspend operator fun invoke(contactId: String): Result {
        val before =
            try {
                contactRepository.getContact(contactId)
                    ?: return Result.ContactNotFound
            } catch (e: CancellationException) {
                // Rethrown so cancellation propagates instead of being reported as PersistFailed
                // by the catch-all below.
                throw e
            } catch (e: Exception) {
                // A failed lookup is reported as PersistFailed: the flip could
                // not be performed safely.
                logger.error(TAG, "trust toggle: contact lookup failed for ${contactId.take(8)}…", e)
                return Result.PersistFailed
            }
        // A toggle, not a set: a trusted contact becomes untrusted with no event, and two calls in
        // a row restore the original state.
        val newTrustedState = !before.trusted
        // Build the payload BEFORE flipping the flag so an invalid payload
        // never lands the trust bit on disk.
        var verifiedEvent: InstanceVerifiedEvent? = null
        if (newTrustedState) {
            verifiedEvent =
                InstanceVerifiedEvent.create(
                    alias = before.displayName,
                    instanceName = before.instanceName ?: "",
                )
            if (verifiedEvent == null) {
                logger.warn(
                    TAG,
                    "[GATE-P1-INFO] refusing trust toggle: payload validation " +
                        "failed (aliasEmpty=${before.alias.isNullOrEmpty()} " +
                        "instanceLen=${before.instanceName?.length ?: 0})",
                )
                // The repository is never written on this path, so the trust flag stays as it was.
                return Result.PayloadInvalid
            }
        }
        try {
            contactRepository.updateTrustStatus(contactId, newTrustedState)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // DB write failed. Log + return a typed Result for the caller.
            logger.error(TAG, "trust toggle persist failed for ${contactId.take(8)}…", e)
            // Returning here skips the emission below, so no event exists for a flip that was not
            // persisted.
            return Result.PersistFailed
        }
        // Emit only after the trust flag has actually moved; only an
        // untrusted-to-trusted flip carries an event.
        if (verifiedEvent != null) {
            // Runs only after updateTrustStatus returned without throwing. An exception from
            // emitVerified is not caught here, and the flag has already moved by then.
            instanceVerifiedEmitter.emitVerified(verifiedEvent)
        }
        return Result.Success
    }

    private companion object {
        private const val TAG = "ToggleContactTrust"
    }
}
