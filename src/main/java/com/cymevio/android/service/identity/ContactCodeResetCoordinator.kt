package com.cymevio.android.service.identity

import com.cymevio.android.domain.repository.ContactRepository
import com.cymevio.android.domain.repository.IdentityRotationDedupCleaner
import com.cymevio.android.domain.repository.PeerHandshakeStateCleaner
import com.cymevio.android.domain.repository.VerificationFailureDedupCleaner
import com.cymevio.android.domain.usecase.ResetContactCodeOutcome
import com.cymevio.android.domain.usecase.ResetContactCodeUseCase
import com.cymevio.android.util.InstanceCode
import dagger.Lazy
import java.security.NoSuchAlgorithmException
import java.util.concurrent.CancellationException
import javax.inject.Inject
import javax.inject.Singleton

/**
 * Implements [ResetContactCodeUseCase]: validates the new code, resets it on the contact and
 * clears the per-peer state tied to the displaced identity.
 */
@Singleton
class ContactCodeResetCoordinator @Inject constructor(
    private val contactRepository: ContactRepository,
    private val peerHandshakeStateCleaner: Lazy<out PeerHandshakeStateCleaner>,
    private val identityRotationDedupCleaner: IdentityRotationDedupCleaner,
    private val verificationFailureDedupCleaner: VerificationFailureDedupCleaner,
) : ResetContactCodeUseCase {

    /**
     * @throws java.security.NoSuchAlgorithmException from [InstanceCode.generateHash].
     */
    @Throws(NoSuchAlgorithmException::class)
    override suspend fun execute(
        contactId: String,
        newCode: String,
        forceRefresh: Boolean,
    ): ResetContactCodeOutcome {
        val resolved = validateAndResolve(contactId, newCode, forceRefresh)
        return when (resolved) {
            is ResetResolution.Failure -> resolved.outcome
            is ResetResolution.Success -> commitReset(contactId, resolved.code)
        }
    }

    /**
     * Validate + resolve. Returns either Success with the normalized code, or Failure with
     * the terminal [ResetContactCodeOutcome]. Contact existence is checked before the
     * code-change decision; `forceRefresh = false` with the same code returns
     * [ResetContactCodeOutcome.NoOp].
     */
    private suspend fun validateAndResolve(
        contactId: String,
        newCode: String,
        forceRefresh: Boolean,
    ): ResetResolution {
        // Formatting is stripped and case folded before any comparison, so the stored code is
        // compared and saved in one canonical form.
        val normalizedCode = InstanceCode.removeFormatting(newCode).uppercase()
        // Input made only of formatting counts as no change, not as an invalid code.
        if (normalizedCode.isEmpty()) return ResetResolution.Failure(ResetContactCodeOutcome.NoOp)
        val existingContact = contactRepository.getContact(contactId)
            ?: return ResetResolution.Failure(ResetContactCodeOutcome.ContactGone)
        // An unchanged code without forceRefresh returns NoOp before the validity check, so it is
        // never reported as invalid.
        val codeUnchanged = normalizedCode == existingContact.code
        if (codeUnchanged && !forceRefresh) {
            return ResetResolution.Failure(ResetContactCodeOutcome.NoOp)
        }
        // Validity is checked only after the contact lookup and the no-op decision.
        if (!InstanceCode.isValid(normalizedCode)) {
            return ResetResolution.Failure(
                ResetContactCodeOutcome.InvalidCode("Code contains invalid characters"),
            )
        }
        return ResetResolution.Success(normalizedCode)
    }

    /**
     * Reset + follow-up cleanup. A failing `contactRepository.resetContactCode` call
     * surfaces as [ResetContactCodeOutcome.SaveFailed]; cancellation is rethrown.
     */
    private suspend fun commitReset(
        contactId: String,
        normalizedCode: String,
    ): ResetContactCodeOutcome {
        // The hash is computed before the write. NoSuchAlgorithmException is not caught and
        // escapes execute.
        val newNameHash = InstanceCode.generateHash(normalizedCode)
        // A null result means the contact disappeared between lookup and write, and is reported as
        // ContactGone.
        val result = try {
            contactRepository.resetContactCode(contactId, normalizedCode, newNameHash)
        } catch (e: CancellationException) {
            // Rethrown ahead of the generic catch so that cancellation is not turned into
            // SaveFailed.
            throw e
        } catch (e: Exception) {
            return ResetContactCodeOutcome.SaveFailed(e.message ?: "Save failed")
        } ?: return ResetContactCodeOutcome.ContactGone

        // Clear the handshake state of the displaced peer.
        result.priorInstanceName?.let { peerHandshakeStateCleaner.get().clearStateForPeer(it) }

        // Clear the identity-rotation dedup entry of the prior (instanceName, publicKey) pair.
        if (result.priorInstanceName != null && result.priorPublicKey != null) {
            // The key needs both prior values. If either is null, no dedup entry is cleared.
            val key = IdentityRotationDedupKey.compute(result.priorInstanceName, result.priorPublicKey)
            identityRotationDedupCleaner.clearDedup(key)
        }

        // Clear the verification-failure dedup entry keyed by the displaced code.
        verificationFailureDedupCleaner.clearForCode(result.priorCode)

        // The cleanup steps above are not wrapped in a try, so a failure there propagates after
        // the reset is already saved.
        return ResetContactCodeOutcome.Reset
    }

    /**
     * Result of [validateAndResolve]: Success carries the normalized code for the commit
     * phase, Failure the terminal [ResetContactCodeOutcome].
     */
    private sealed interface ResetResolution {
        data class Success(
            val code: String,
        ) : ResetResolution

        data class Failure(val outcome: ResetContactCodeOutcome) : ResetResolution
    }
}
