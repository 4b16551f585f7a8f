package com.cymevio.android.domain.identity

/**
 * Pure domain policy governing the decision taken when a peer announces an identity
 * for which we may already hold stored state.
 *
 * A peer's identity public key is a hard binding; any announcement that presents a
 * different key for an existing contact is rejected.
 *
 * The decision table is:
 *   key stored, key matches                  -> NoOp
 *   key stored, key differs                  -> RejectPinMismatch
 *   no key, UNTRUSTED, name hash matches     -> ElevateAndPin
 *   no key, TRUSTED                          -> RepinTrusted
 *   otherwise                                -> StoreDiscoveryInfo
 */
object PeerPinningPolicy {

    sealed class Decision {
        object StoreDiscoveryInfo : Decision()
        object ElevateAndPin : Decision()
        object RepinTrusted : Decision()
        object NoOp : Decision()
        object RejectPinMismatch : Decision()
    }

    fun decide(
        storedPublicKey: String?,
        storedNameHash: String?,
        storedTrusted: Boolean,
        incomingPublicKey: String,
        incomingNameHash: String,
    ): Decision {
        // An empty incoming key throws IllegalArgumentException, so callers must check before
        // deciding.
        require(incomingPublicKey.isNotEmpty()) { "incomingPublicKey must not be empty" }

        // An empty stored key counts as no key, so it falls through to the unpinned branches
        // instead of being rejected.
        if (!storedPublicKey.isNullOrEmpty()) {
            return if (storedPublicKey == incomingPublicKey) {
                Decision.NoOp
            } else {
                Decision.RejectPinMismatch
            }
        }

        // Case is ignored; a null stored hash never matches, so an untrusted contact without one
        // gets StoreDiscoveryInfo.
        val exactNameHashMatch = storedNameHash != null
            && storedNameHash.equals(incomingNameHash, ignoreCase = true)

        return when {
            !storedTrusted && exactNameHashMatch -> Decision.ElevateAndPin
            // A trusted contact is repinned whether or not the name hash matches.
            storedTrusted -> Decision.RepinTrusted
            else -> Decision.StoreDiscoveryInfo
        }
    }
}
