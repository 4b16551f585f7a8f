/*
 * Turns every stored contact into a diagnostic snapshot for the auditor report. capture reads the
 * clock and the set of online instance names once, then maps each contact through snapshot, so all
 * entries share one reference time and one discovery view. snapshot picks the trust stage with
 * trustStageOf, turns stored millisecond timestamps into whole seconds ago with secondsAgo, and
 * asks the data-channel provider for each contact's state by id.
 */
package com.cymevio.android.service.auditor

import com.cymevio.android.domain.model.Contact
import com.cymevio.android.domain.model.auditor.ContactDiagnosticSnapshot
import com.cymevio.android.domain.model.auditor.TrustStage
import com.cymevio.android.domain.repository.ContactRepository
import com.cymevio.android.domain.repository.OnlinePeerSnapshotProvider
import com.cymevio.android.domain.repository.PeerDataChannelStateProvider

import java.time.Clock

import javax.inject.Inject
import javax.inject.Singleton

/**
 * Captures the per-contact diagnostic state for the auditor report.
 *
 * **Zero contacts** → empty list.
 */
@Singleton
class ContactDiagnosticSnapshotter @Inject constructor(
    private val contactRepository: ContactRepository,
    private val onlinePeerSnapshotProvider: OnlinePeerSnapshotProvider,
    private val peerDataChannelStateProvider: PeerDataChannelStateProvider,
    private val clock: Clock,
) {

    suspend fun capture(): List<ContactDiagnosticSnapshot> {
        // Read once, so every contact's ages are measured against the same instant.
        val nowMs = clock.millis()
        val nowOnline = onlinePeerSnapshotProvider.currentInstanceNames
        return contactRepository.getAllContacts().map { it.snapshot(nowMs, nowOnline) }
    }

    private fun Contact.snapshot(nowMs: Long, nowOnline: Set<String>): ContactDiagnosticSnapshot {
        // Takes the first 8 characters of nameHash, or of id when nameHash is null; shorter values
        // are kept whole.
        val peerIdHash = (nameHash ?: id).take(8)

        // Blank problems text becomes null, the same as having no problems.
        val problemChips = problems?.takeIf { it.isNotBlank() }

        // Null when the contact has no instance name, which keeps unknown apart from offline
        // (false).
        val instanceOnline = instanceName?.let { it in nowOnline }

        val dcState = peerDataChannelStateProvider.stateForContact(id)

        return ContactDiagnosticSnapshot(
            peerHashPrefix = peerIdHash,
            trustStage = trustStageOf(),
            hasPinnedPublicKey = !publicKey.isNullOrBlank(),
            hasRelayKey = !relayKey.isNullOrBlank(),
            hasLastAck = lastAckReceivedAt != null,
            lastAckSecondsAgo = lastAckReceivedAt?.let { secondsAgo(nowMs, it) },
            peerBirthSecondsAgo = birthDate?.let { secondsAgo(nowMs, it) },
            problems = problemChips,
            dataChannelState = dcState,
            peerVisibleInDiscovery = instanceOnline,
        )
    }

    /**
     * Order matters: problem markers win over verification flags, so a fully verified contact
     * whose problems mention KeyChanged still reports IDENTITY_ROTATED, and KeyChanged is checked
     * before VerificationStuck.
     */
    private fun Contact.trustStageOf(): TrustStage = when {
        problems?.contains(PROBLEM_KEY_CHANGED, ignoreCase = true) == true -> TrustStage.IDENTITY_ROTATED
        problems?.contains(PROBLEM_VERIFICATION_STUCK, ignoreCase = true) == true -> TrustStage.STUCK
        isFullyVerified -> TrustStage.S4_CONFIRMED
        // A trusted contact with a non-blank relay key ranks above plain trust.
        trusted && !relayKey.isNullOrBlank() -> TrustStage.T2_RELAY_STORED
        trusted -> TrustStage.T1_TRUSTED
        else -> TrustStage.UNTRUSTED
    }

    // Problem markers, matched case-insensitively as substrings of the contact's problems.
    companion object {
        private const val PROBLEM_KEY_CHANGED = "KeyChanged"
        private const val PROBLEM_VERIFICATION_STUCK = "VerificationStuck"
    }

    /**
     * Timestamps in the future clamp to 0, and the division truncates, so 2500 ms ago gives 2.
     */
    private fun secondsAgo(nowMs: Long, atMs: Long): Long =
        ((nowMs - atMs).coerceAtLeast(0L)) / 1000L
}
