package com.cymevio.android.service.call

import android.util.Log
import com.cymevio.android.domain.repository.UserPreferencesRepository
import com.cymevio.android.domain.signaling.PeerIdGenerator
import com.cymevio.android.util.KeyFormatUtils
import java.util.concurrent.CancellationException
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.first

/**
 * Handles glare conditions - when both peers simultaneously initiate calls to each other.
 *
 * Glare occurs when both sides send CALL_OFFER at nearly the same time. This class determines
 * which peer should yield by comparing PeerIds lexicographically. The peer with the lower
 * PeerId yields (becomes the polite peer) and accepts the incoming call while canceling its
 * outgoing call attempt.
 */
@Singleton
class GlareHandler
    @Inject
    constructor(
        private val peerIdGenerator: PeerIdGenerator,
        private val userPreferencesRepository: UserPreferencesRepository,
    ) {
        companion object {
            private const val TAG = "GlareHandler"
        }

        /**
         * Resolution result from glare detection.
         *
         * @property shouldYield true if this peer should yield (cancel outgoing, accept incoming)
         * @property reason human-readable explanation of the decision
         */
        data class GlareResolution(
            val shouldYield: Boolean,
            val reason: String,
        )

        /**
         * Determines whether this peer should yield to an incoming call in a glare condition.
         *
         * Uses case-insensitive lexicographic comparison of PeerIds: the peer with the lower PeerId
         * becomes the "polite" peer and yields, the peer with the higher PeerId becomes "impolite"
         * and continues its outgoing call. If the local PeerId cannot be determined, this peer yields.
         *
         * @param remotePeerId the PeerId of the incoming caller from CALL_OFFER
         * @param localPeerId optional pre-computed local PeerId; generated from
         *   user preferences if null
         * @return GlareResolution with shouldYield flag and reason
         */
        suspend fun shouldYieldToIncomingCall(
            remotePeerId: String,
            localPeerId: String? = null,
        ): GlareResolution {
            /**
             * A blank localPeerId that is passed in is not regenerated; it goes straight to the
             * yield-by-default branch below.
             */
            val actualLocalPeerId = localPeerId ?: generateLocalPeerId()

            /**
             * generateLocalPeerId returns "" when there is no user hash or generation throws, so
             * both of those cases end up yielding here.
             */
            if (actualLocalPeerId.isBlank()) {
                Log.w(TAG, "Unable to determine local peer ID, defaulting to yield")
                return GlareResolution(
                    shouldYield = true,
                    reason = "Local peer ID unavailable, yielding by default",
                )
            }

            /**
             * Both peers run this same comparison with the arguments swapped. With distinct IDs
             * exactly one side gets a negative result and yields. Case is ignored, so "ab12" vs
             * "AB34" compares as "ab12" vs "ab34", which is negative, so this side yields.
             */
            val comparison = actualLocalPeerId.compareTo(remotePeerId, ignoreCase = true)

            return when {
                // Only the first 8 characters of each ID go into the reason text; shorter IDs
                // appear whole.
                comparison < 0 -> {
                    // Local PeerId is lexicographically less than remote
                    // This peer is "polite" and yields
                    GlareResolution(
                        shouldYield = true,
                        reason = "Local peer ID (${actualLocalPeerId.take(8)}...) < " +
                            "Remote peer ID (${remotePeerId.take(8)}...) - polite peer yields",
                    )
                }

                comparison > 0 -> {
                    // Local PeerId is lexicographically greater than remote
                    // This peer is "impolite" and continues outgoing call
                    GlareResolution(
                        shouldYield = false,
                        reason = "Local peer ID (${actualLocalPeerId.take(8)}...) > " +
                            "Remote peer ID (${remotePeerId.take(8)}...) - impolite peer continues",
                    )
                }

                else -> {
                    // Equal PeerIds — should never happen in valid conversation
                    Log.w(TAG, "Glare detected with equal peer IDs - this is unexpected")
                    // With equal IDs the remote side computes the same zero, so neither side
                    // yields.
                    GlareResolution(
                        shouldYield = false,
                        reason = "Equal peer IDs (self-call?), not yielding",
                    )
                }
            }
        }

        /**
         * Checks if the current call state allows a glare condition, i.e. whether a local
         * outgoing call is in progress.
         *
         * This is the case when the local state is Connecting, or Ringing for an outgoing call.
         *
         * @param currentCallState the current call state from CallStateMachine
         * @return true if a glare condition exists
         */
        fun isGlareCondition(currentCallState: CallStateMachine.CallState): Boolean =
            when (currentCallState) {
                is CallStateMachine.CallState.Connecting -> {
                    // Local outgoing call in progress
                    true
                }

                is CallStateMachine.CallState.Ringing -> {
                    // Ringing could be outgoing (local initiated) or incoming (remote initiated)
                    // For glare detection during incoming, we check the isOutgoing flag
                    currentCallState.isOutgoing
                }

                else -> {
                    // Idle, Connected, Reconnecting, Disconnected — no outgoing call in progress
                    false
                }
            }

        /**
         * Generates the local PeerId from user preferences.
         *
         * Requires userHash to be set in UserPreferencesRepository.
         *
         * @return the generated PeerId hash or empty string if preferences unavailable
         */
        private suspend fun generateLocalPeerId(): String =
            try {
                // first() reads the current preferences snapshot once and does not wait for later
                // emissions.
                val preferences = userPreferencesRepository.userPreferences.first()
                val userHash = preferences.userHash
                val instanceId = preferences.instanceId

                // Without a user hash no PeerId is generated; the resulting "" makes the caller
                // yield.
                if (userHash.isNotBlank()) {
                    // If we have a public key, convert from Base64 to hex for PeerId generation
                    val publicKeyHex =
                        if (preferences.publicKey.isNotBlank()) {
                            // The public key is stored as Base64, but the generator takes hex. A
                            // blank key is passed on as "".
                            KeyFormatUtils.base64ToHex(preferences.publicKey)
                        } else {
                            ""
                        }

                    peerIdGenerator.generatePeerId(
                        userHash = userHash,
                        instanceName = instanceId,
                        publicKey = publicKeyHex,
                    )
                } else {
                    Log.w(TAG, "User hash not available in preferences")
                    ""
                }
            } catch (e: CancellationException) {
                // Rethrown so coroutine cancellation is not turned into an empty PeerId by the
                // generic catch below.
                throw e
            } catch (e: Exception) {
                // Any other failure becomes "", which shouldYieldToIncomingCall treats as unknown
                // and yields.
                Log.e(TAG, "Failed to generate local peer ID", e)
                ""
            }
    }
