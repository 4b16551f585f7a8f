package com.cymevio.android.service.call

import com.cymevio.android.domain.signaling.PeerIdGenerator
import java.security.MessageDigest
import java.util.concurrent.locks.ReentrantLock
import javax.inject.Inject
import javax.inject.Singleton
import kotlin.concurrent.withLock
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Store of the session tokens (callIds) of call sessions, and the verification of call-termination
 * markers against them.
 *
 * Holds a per-peer map of the tokens for the live call (one per direction) plus a set of
 * recently-ended tokens per peer. Every map is guarded by a single lock.
 *
 * ## Peer keying
 * All state is keyed by the key the injected `instanceKeyOf` function derives from a peer id
 * (the instance name), falling back to the peer id itself when it yields none, so the peer id
 * variants of one device resolve to one entry.
 *
 * ## Verification
 * Token comparisons use [MessageDigest.isEqual] over the UTF-8 bytes of the tokens.
 */
@Singleton
class CallSessionTokenStore internal constructor(
    private val instanceKeyOf: (String) -> String? = { null }
) {
    // Production keying uses the instance name from PeerIdGenerator. The internal constructor's
    // default returns null, so there each raw peer id is its own key.
    @Inject constructor(peerIdGenerator: PeerIdGenerator) : this(
        instanceKeyOf = { peerId -> peerIdGenerator.extractInstanceName(peerId) }
    )

    /** Reduce [peerId] to the key every token is filed under — see the class doc. */
    private fun keyOf(peerId: String): String = instanceKeyOf(peerId) ?: peerId

    // A single lock over all three maps lets verifyTermination read the active and outbound slots
    // and update outbound and recently-ended as one atomic step.
    private val lock = ReentrantLock()

    /** peer -> the token of our outbound call. */
    private val outboundCallIds = HashMap<String, String>()

    /** peer -> the token for the live call with them. */
    private val activeCallIds = HashMap<String, String>()

    /** peer -> tokens of recently-ended calls, expiring after [RECENTLY_ENDED_TTL_MS]. */
    private val recentlyEndedCallIds = HashMap<String, MutableSet<String>>()

    // Scope of the expiry jobs. Cancelled and recreated by [clearAll] so a wipe leaves no
    // pending expiry.
    @Volatile private var cleanupScope = newCleanupScope()
    // SupervisorJob keeps one failed expiry job from cancelling the others in the scope.
    private fun newCleanupScope() = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    /** Track [callId] as the active (current) call for [peerId]. */
    fun setActive(peerId: String, callId: String) {
        val k = keyOf(peerId)
        lock.withLock { activeCallIds[k] = callId }
    }

    /** Remember the [callId] of our outbound call to [peerId]. */
    fun setOutbound(peerId: String, callId: String) {
        val k = keyOf(peerId)
        lock.withLock { outboundCallIds[k] = callId }
    }

    /** Forget the outbound [callId] for [peerId]. */
    fun clearOutbound(peerId: String) {
        lock.withLock { outboundCallIds.remove(keyOf(peerId)) }
    }

    /** The token of the active call with [peerId], or null. */
    fun activeCallId(peerId: String): String? = lock.withLock { activeCallIds[keyOf(peerId)] }

    /** The token of our outbound call to [peerId], or null. */
    fun outboundCallId(peerId: String): String? = lock.withLock { outboundCallIds[keyOf(peerId)] }

    /** Forget the active call with [peerId] immediately. */
    fun clearActive(peerId: String) {
        lock.withLock { activeCallIds.remove(keyOf(peerId)) }
    }

    /** Retire the active call for [peerId]: clear it from the active slot and move its token to
     *  the recently-ended set until the TTL passes. */
    fun retireActive(peerId: String) {
        // Without an active token nothing is retired and no tail entry is created.
        val dying = lock.withLock { activeCallIds.remove(keyOf(peerId)) } ?: return
        scheduleTailEviction(peerId, dying)
    }

    /** Track an explicitly supplied [callId] as recently-ended for [peerId] until the TTL passes. */
    fun enrollRecentlyEnded(peerId: String, callId: String) = scheduleTailEviction(peerId, callId)

    /** Whether [callId] matches a recently-ended call with [peerId]. */
    fun isRecentlyEnded(peerId: String, callId: String): Boolean = lock.withLock {
        // A peer with no entry yields null, which the == true check turns into false.
        recentlyEndedCallIds[keyOf(peerId)]?.any { constantTimeEquals(it, callId) } == true
    }

    /** Wipe every tracked token so no recoverable call token survives. */
    fun clearAll() {
        // All maps are cleared in one lock hold, so no reader sees a partial wipe.
        val (a, o, r) = lock.withLock {
            val a = activeCallIds.size
            val o = outboundCallIds.size
            val r = recentlyEndedCallIds.values.sumOf { it.size }
            outboundCallIds.clear()
            activeCallIds.clear()
            recentlyEndedCallIds.clear()
            Triple(a, o, r)
        }
        // Cancel any pending tail-expiry jobs so the wipe leaves no timers behind,
        // then recreate the scope for reuse.
        cleanupScope.cancel("session-token wipe")
        // The old scope is cancelled first, so tokens enrolled before the wipe get no stray
        // eviction. @Volatile makes later launches use the new scope.
        cleanupScope = newCleanupScope()
    }

    /** The outcome of [verifyTermination]. */
    sealed class Verdict {

        /** The marker matched the active call token for the peer. */
        object ActiveMatch : Verdict()

        /** The marker matched the outbound token of a call with no active token. */
        object OutboundFallback : Verdict()

        /** Reject, with reason `no-session`, `tail-retry` or `callId-mismatch`. */
        data class Reject(val reason: String) : Verdict()
    }

    /**
     * Decide whether a termination marker for [peerId] is trusted, returning a [Verdict].
     *
     * With an active token for the peer, a marker matching it is accepted ([Verdict.ActiveMatch])
     * and any other `callId` is rejected (`callId-mismatch`). Without one, a marker matching the
     * outbound token is accepted as [Verdict.OutboundFallback]: the token moves to the
     * recently-ended set and the outbound record is released. A marker matching a recently-ended
     * token is rejected as `tail-retry`; anything else as `no-session`.
     */
    fun verifyTermination(peerId: String, markerCallId: String): Verdict {
        // Carries the enrol decision out of the critical section so the coroutine launch happens
        // without the lock held.
        var enroll = false
        val k = keyOf(peerId)
        val verdict = lock.withLock {
            // Order matters here. A live token wins, so a marker that mismatches it is rejected
            // even when it equals the outbound or a recently-ended token.
            val known = activeCallIds[k]
            val outbound = outboundCallIds[k]
            when {
                // A live call for this peer: enforce the call-token match.
                known != null && !constantTimeEquals(known, markerCallId) ->
                    Verdict.Reject("callId-mismatch")
                // A LIVE call: the marker names it.
                known != null -> Verdict.ActiveMatch
                // Our outbound call that is not active yet: record the token as recently-ended
                // and release the outbound record so a replay finds nothing.
                outbound != null && constantTimeEquals(outbound, markerCallId) -> {
                    // The lock is already held, so the token is added directly. Only its expiry
                    // job is launched, after release, through the enroll flag.
                    recentlyEndedCallIds.getOrPut(k) { mutableSetOf() }.add(markerCallId)
                    // With the outbound slot released, a replay of this marker reaches the
                    // tail-retry branch until the TTL passes and no-session after that.
                    outboundCallIds.remove(k)
                    enroll = true
                    Verdict.OutboundFallback
                }
                // A recently-ended call's tail: reject the late retry. Evicted after the TTL.
                recentlyEndedCallIds[k]?.contains(markerCallId) == true ->
                    Verdict.Reject("tail-retry")
                // No call established with this peer.
                else -> Verdict.Reject("no-session")
            }
        }
        // With a 15,000 ms TTL, a replay at 10 s is rejected as tail-retry and one at 20 s as
        // no-session.
        if (enroll) scheduleEviction(peerId, markerCallId)
        return verdict
    }

    /** Record a token into the recently-ended set for [peerId] and schedule its expiry. Shared by
     *  both recently-ended paths so the retire and enroll branches can never drift apart. */
    private fun scheduleTailEviction(peerId: String, callId: String) {
        val k = keyOf(peerId)
        // The set ignores a duplicate token but each call still launches its own expiry job. The
        // earliest job removes the token, even if it was enrolled again later.
        lock.withLock { recentlyEndedCallIds.getOrPut(k) { mutableSetOf() }.add(callId) }
        scheduleEviction(peerId, callId)
    }

    /**
     * Token comparison over the UTF-8 bytes with [MessageDigest.isEqual], which does not stop at
     * the first differing byte.
     */
    private fun constantTimeEquals(a: String, b: String): Boolean =
        MessageDigest.isEqual(a.toByteArray(Charsets.UTF_8), b.toByteArray(Charsets.UTF_8))

    private fun scheduleEviction(peerId: String, callId: String) {
        val k = keyOf(peerId)
        cleanupScope.launch {
            delay(RECENTLY_ENDED_TTL_MS)
            // Guard the coroutine-side mutation with the same lock ([verifyTermination]
            // touches [recentlyEndedCallIds] under it), so an expiry can never race a
            // concurrent enroll on the map's internals.
            lock.withLock {
                // The entry may already be gone after clearAll or an earlier job. Empty sets are
                // dropped so peers with no tokens leave no key behind.
                recentlyEndedCallIds[k]?.let { set ->
                    set.remove(callId)
                    if (set.isEmpty()) recentlyEndedCallIds.remove(k)
                }
            }
        }
    }

    companion object {
        // How long a recently-ended token is kept before it is evicted.
        const val RECENTLY_ENDED_TTL_MS = 15_000L
    }
}
