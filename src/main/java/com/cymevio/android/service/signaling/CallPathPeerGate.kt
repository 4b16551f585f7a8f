package com.cymevio.android.service.signaling

import com.cymevio.android.domain.model.Contact
import com.cymevio.android.domain.repository.ContactRepository
import com.cymevio.android.domain.signaling.PeerIdGenerator

import java.util.concurrent.CancellationException

/**
 * Call-path peer gate: rejects a call-path message whose source peer id
 * is not (A) a known contact, (B) instance-bound to the contact already
 * stored for that userHash, or (C) mutually verified. Returns `true` when
 * the caller should drop the message entirely; `false` means pass it
 * through to the registered handler.
 */
internal suspend fun shouldRejectCallPathPeer(
    srcPeerId: String?,
    contactRepository: ContactRepository,
    peerIdGenerator: PeerIdGenerator,
    logReject: (String) -> Unit
): Boolean {
    // A missing source id is rejected, never passed through to the handler.
    if (srcPeerId == null) {
        logReject("[GATE-P2] rejecting call-path message with null src peer id")
        return true
    }

    // Uppercased so the lookup uses one case. A parse exception rejects the message rather than
    // letting it through.
    val userHash = try {
        peerIdGenerator.extractUserHash(srcPeerId)?.uppercase()
    } catch (e: CancellationException) {
        // Re-throw so the coroutine stays cancellable.
        throw e
    } catch (e: Exception) {
        logReject(
            "[GATE-P2] rejecting call-path message: peer id parse error " +
                "${e::class.java.simpleName} for '${srcPeerId.take(16)}…'"
        )
        return true
    }
    if (userHash == null) {
        logReject("[GATE-P2] rejecting call-path message: unparseable peer id '${srcPeerId.take(16)}…'")
        return true
    }

    // A null instance name is not rejected here. It only matters if the contact has a stored
    // instance.
    val srcInstanceName = try {
        peerIdGenerator.extractInstanceName(srcPeerId)?.uppercase()
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        logReject(
            "[GATE-P2] rejecting call-path message: peer id parse error " +
                "${e::class.java.simpleName} for '${srcPeerId.take(16)}…'"
        )
        return true
    }

    // Look up by user hash first, then fall back to the instance name.
    val contact: Contact? = try {
        // The instance-name lookup runs only when no contact matches the user hash (a contact whose
        // code rotated), and counts only if the peer id carries the contact's stored public key.
        contactRepository.getContactByNameHash(userHash)
            ?: srcInstanceName?.let { contactRepository.getContactByInstanceName(it) }
                ?.takeIf { it.publicKey == peerIdGenerator.extractPublicKey(srcPeerId) }
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        logReject(
            "[GATE-P2] rejecting call-path message: repository error " +
                "${e::class.java.simpleName} for ${userHash.take(8)}…"
        )
        return true
    }

    if (contact == null) {
        logReject("[GATE-P2] rejecting call-path message from unknown peer ${userHash.take(8)}…")
        return true
    }

    val storedInstance = contact.instanceName
    // A contact with no stored instance accepts any wire instance. One with a stored instance
    // rejects a missing or different one.
    if (storedInstance != null && srcInstanceName != storedInstance) {
        logReject(
            "[GATE-P2] rejecting call-path message: instanceName mismatch for ${userHash.take(8)}… " +
                "(wire=${srcInstanceName?.take(8) ?: "null"}… stored=${storedInstance.take(8)}…)"
        )
        return true
    }

    // Checks run in order A, B, C, and the first failure rejects. Only a contact passing all three
    // returns false.
    if (!contact.isMutuallyVerified) {
        logReject(
            "[GATE-P2] rejecting call-path message from unverified peer ${userHash.take(8)}… " +
                "trusted=${contact.trusted} hasRelayKey=${!contact.relayKey.isNullOrBlank()}"
        )
        return true
    }

    return false
}
