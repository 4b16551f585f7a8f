package com.cymevio.android.service.auditor

import com.cymevio.android.domain.model.auditor.AttemptMutation
import com.cymevio.android.domain.model.auditor.AttemptStartCondition
import com.cymevio.android.domain.model.auditor.AttemptTrigger
import com.cymevio.android.domain.model.auditor.AuditorDataChannelState
import com.cymevio.android.domain.model.auditor.AuditorNetworkState
import com.cymevio.android.domain.model.auditor.FailureClass
import com.cymevio.android.domain.model.auditor.RelayKeyKind
import com.cymevio.android.domain.model.auditor.RelayKeySource
import com.cymevio.android.domain.model.auditor.TimeoutSource
import com.cymevio.android.domain.model.auditor.VerificationAttempt
import com.cymevio.android.domain.model.auditor.VerificationOutcome
import com.cymevio.android.domain.model.auditor.VerificationStep
import com.cymevio.android.domain.model.auditor.VerificationStepKind
import com.cymevio.android.domain.model.auditor.VerificationStepResult
import com.cymevio.android.domain.repository.DeviceRuntimeStateProvider
import com.cymevio.android.domain.repository.PeerDataChannelStateProvider
import com.cymevio.android.domain.signaling.SignalingServerProvider
import dagger.Lazy
import java.time.Clock
import java.time.Duration
import java.time.Instant
import java.util.HashMap
import java.util.LinkedHashSet
import java.util.UUID
import java.util.concurrent.locks.ReentrantLock
import javax.inject.Inject
import javax.inject.Singleton
import kotlin.concurrent.withLock

/**
 * In-memory builder for in-flight verification attempts. Lives behind
 * [VerificationAuditing]; call-sites push events
 * via [record] / [recordMutation] / [attemptFinished]. Single-attempt
 * lifecycle: start → many step records → finish (or abandon).
 *
 * Thread-safety: a single [ReentrantLock] guards the in-flight state. Step
 * appends happen on whatever thread the call-site is on.
 */
@Singleton
class VerificationAuditor @Inject constructor(
    private val store: AuditorLogStoring,
    private val clock: Clock,
    private val networkSnapshot: AuditorNetworkSnapshot,
    private val signalingServerProvider: SignalingServerProvider,
    // Resolved lazily, only when a data-channel step is recorded.
    private val peerDataChannelStateProvider: Lazy<out PeerDataChannelStateProvider>,
    private val deviceRuntimeStateProvider:
        DeviceRuntimeStateProvider,
) : VerificationAuditing {

    /**
     * Guards inProgress and sessionAttemptCount. Store appends are made after it is released.
     */
    private val lock = ReentrantLock()

    // -- Per-session state ----------------------------------
    // Monotonic counter since process start; resets on process death.
    // 1-indexed so the first attempt of a session reads attemptIndexInSession=1.
    private var sessionAttemptCount: Int = 0
    /**
     * Mutable. Its fields are only read or written while holding the lock.
     */
    private data class InProgressAttempt(
        val startedAt: Instant,
        val trigger: AttemptTrigger,
        val networkAtStart: AuditorNetworkState,
        val codeRotationActive: Boolean,
        val startConditions: Set<AttemptStartCondition>,
        val skippedDuringPendingCount: Int,
        val mutations: LinkedHashSet<AttemptMutation>,
        val steps: MutableList<VerificationStep>,
        // Stamped from the VerificationAuditor's per-session counter at
        // attemptStarted() time.
        val attemptIndexInSession: Int,
        // Opaque correlation token. Initialised to a per-attempt
        // random UUID by [attemptStarted] so every verification attempt has a
        // correlation id from t=0. [recordCorrelationFromSid] then
        // REPLACES the token with a derivation of the SID, so both peers tag
        // the attempt with the SAME id when they recorded the same SID.
        var correlationToken: String,
        // Null until the call-site reports it via [recordPeerHashPrefix].
        var peerHashPrefix: String? = null,
        // Signaling-server label captured at attempt start.
        var signalingServer: String? = null,
        // Tri-state peer S4-confirmation flag; null until recorded.
        var peerWasS4Confirmed: Boolean? = null,
        // Data-channel closed-send counter.
        var dataChannelClosedSendAttempts: Int = 0,
        // Seconds since last foreground.
        var secondsSinceForeground: Long? = null,
        // Low-power mode flag.
        var lowPowerModeActive: Boolean? = null,
        // In-flight handshake count recorded for this attempt.
        var inFlightHandshakesAtArm: Int? = null,
        // Responder-side queue depth and concurrent offer-handler count.
        // Null on any attempt where the call-site doesn't record them.
        var responderQueueDepthAtArm: Int? = null,
        var responderConcurrentOffersInFlight: Int? = null,
    ) {
        /**
         * Mutations and steps are copied into new collections, so the finished record shares no
         * mutable state with the in-progress entry.
         */
        fun toAttempt(
            attemptId: UUID,
            outcome: VerificationOutcome,
            totalDurationMs: Long,
            networkAtEnd: AuditorNetworkState,
            sentAttempts: Int,
            firstS4ForThisPeer: Boolean,
            decryptionKeyUsed: RelayKeyKind?,
            // Optional source of the timeout when outcome is
            // Timeout/CircuitBreakerTripped. Stored verbatim on the
            // VerificationAttempt.
            timeoutSource: TimeoutSource? = null,
        ): VerificationAttempt = VerificationAttempt(
            attemptId = attemptId,
            startedAt = startedAt,
            triggerSource = trigger,
            outcome = outcome,
            totalDurationMs = totalDurationMs,
            codeRotationActive = codeRotationActive,
            networkAtStart = networkAtStart,
            networkAtEnd = networkAtEnd,
            startConditions = startConditions,
            mutations = mutations.toSet(),
            decryptionKeyUsed = decryptionKeyUsed,
            sentAttemptsAtEnd = sentAttempts,
            skippedDuringPendingCountAtStart = skippedDuringPendingCount,
            firstS4ForThisPeer = firstS4ForThisPeer,
            steps = steps.toList(),
            peerHashPrefix = peerHashPrefix,
            correlationToken = correlationToken,
            attemptIndexInSession = attemptIndexInSession,
            signalingServer = signalingServer,
            peerWasS4Confirmed = peerWasS4Confirmed,
            dataChannelClosedSendAttempts = dataChannelClosedSendAttempts,
            secondsSinceForeground = secondsSinceForeground,
            lowPowerModeActive = lowPowerModeActive,
            timeoutSource = timeoutSource,
            inFlightHandshakesAtArm = inFlightHandshakesAtArm,
            responderQueueDepthAtArm = responderQueueDepthAtArm,
            responderConcurrentOffersInFlight = responderConcurrentOffersInFlight,
        )
    }

    /** Floor for staleness sweep. Entries whose `startedAt` is older
     *  than `now - staleInFlightThresholdMs` (5 minutes) are drained as
     *  Timeout on the next [attemptStarted]. */
    private val staleInFlightThresholdMs: Long = 5L * 60L * 1_000L

    /** Drain every in-flight entry whose `startedAt` is older than the threshold
     *  ([staleInFlightThresholdMs]) and return `(attemptId, entry)` pairs so the
     *  caller can finalize them as `Timeout` with
     *  [TimeoutSource.STALE_SWEEPER].
     *
     *  Must be called with [lock] held. */
    private fun drainStaleLocked(now: Instant): List<Pair<UUID, InProgressAttempt>> {
        // 5 * 60 * 1000 = 300000 ms.
        val threshold = staleInFlightThresholdMs
        val iter = inProgress.iterator()
        // Allocated only when something is stale. The common path returns the shared empty list
        // without allocating.
        var drained: MutableList<Pair<UUID, InProgressAttempt>>? = null
        while (iter.hasNext()) {
            val entry = iter.next()
            val ageMs = Duration.between(entry.value.startedAt, now).toMillis()
            // The comparison is strict, so an entry exactly 300000 ms old survives until a later
            // start. If the clock has stepped back, the age is negative and the entry is kept.
            if (ageMs > threshold) {
                if (drained == null) drained = mutableListOf()
                drained.add(entry.key to entry.value)
                // Removal goes through the iterator so the map can be modified during the walk.
                iter.remove()
            }
        }
        return drained ?: emptyList()
    }

    /**
     * Keyed by attemptId. An entry exists only between attemptStarted and finalisation or a stale
     * sweep.
     */
    private val inProgress: MutableMap<UUID, InProgressAttempt> = HashMap()

    // ---- VerificationAuditing API ----

    override fun attemptStarted(
        trigger: AttemptTrigger,
        network: AuditorNetworkState,
        codeRotationActive: Boolean,
        startConditions: Set<AttemptStartCondition>,
        skippedDuringPendingCount: Int,
    ): UUID {
        // Separate from the correlation token, which may later be replaced. This id stays the key
        // for the attempt's whole life.
        val attemptId = UUID.randomUUID()
        // Generate the per-attempt correlation UUID up-front so that
        // every attempt has a correlation id from t=0. If
        // [recordCorrelationFromSid] later replaces this with a SID-derived
        // token, that token becomes the canonical id; otherwise the UUID stays.
        val randomCorrelation = UUID.randomUUID().toString().uppercase()
        // Sampled once and shared by the new attempt's startedAt, the stale sweep and the stale
        // durations, so all three agree.
        val now = clock.instant()
        val firstStep = VerificationStep(
            kind = VerificationStepKind.ATTEMPT_STARTED,
            result = VerificationStepResult.Ok,
            elapsedMsSinceAttemptStart = 0L,
            networkState = network,
            relayKeySource = null,
        )
        // Drain stale entries and register the new attempt in the same
        // critical section.
        val staleEntries: List<Pair<UUID, InProgressAttempt>> = lock.withLock {
            // The sweep only runs here. An attempt that is never finished stays in memory until
            // some later attempt starts.
            val drained = drainStaleLocked(now)
            // Incremented inside the lock, so concurrent starts get distinct indexes. The first
            // attempt gets 1.
            sessionAttemptCount += 1
            inProgress[attemptId] = InProgressAttempt(
                startedAt = now,
                trigger = trigger,
                networkAtStart = network,
                codeRotationActive = codeRotationActive,
                startConditions = startConditions.toSet(),
                skippedDuringPendingCount = skippedDuringPendingCount,
                mutations = linkedSetOf(),
                steps = mutableListOf(firstStep),
                attemptIndexInSession = sessionAttemptCount,
                correlationToken = randomCorrelation,
            )
            drained
        }
        // Finalize stale entries outside the lock so the store write doesn't
        // hold the auditor's lock.
        for ((staleId, staleState) in staleEntries) {
            // Measured against the same `now` used for the sweep, so a swept entry's duration is
            // always above 300000 ms. For example, an attempt started 5 min 30 s earlier is stored
            // with 330000.
            val durationMs = Duration.between(staleState.startedAt, now).toMillis().coerceAtLeast(0L)
            // If an append throws, this method throws after the new attempt is already registered,
            // and any remaining stale entries are neither stored nor kept in memory.
            store.append(
                staleState.toAttempt(
                    attemptId = staleId,
                    outcome = VerificationOutcome.Timeout,
                    totalDurationMs = durationMs,
                    networkAtEnd = staleState.networkAtStart, // best-effort
                    sentAttempts = 0,
                    firstS4ForThisPeer = false,
                    decryptionKeyUsed = null,
                    timeoutSource = TimeoutSource.STALE_SWEEPER,
                ),
            )
        }
        return attemptId
    }

    override fun record(
        kind: VerificationStepKind,
        result: VerificationStepResult,
        attemptId: UUID,
        network: AuditorNetworkState,
        relayKeySource: RelayKeySource?,
        dataChannelState: AuditorDataChannelState?,
    ) = lock.withLock {
        // Unknown or already finalised ids are ignored silently, so steps reported after finish or
        // after a stale sweep are dropped.
        val state = inProgress[attemptId] ?: return@withLock
        val elapsed = elapsedMs(state.startedAt)
        state.steps += VerificationStep(
            kind = kind,
            result = result,
            elapsedMsSinceAttemptStart = elapsed,
            networkState = network,
            relayKeySource = relayKeySource,
            dataChannelState = dataChannelState,
        )
    }

    override fun recordMutation(
        mutation: AttemptMutation,
        attemptId: UUID,
    ) {
        lock.withLock {
            // A LinkedHashSet keeps first-insertion order and stores a repeated mutation once.
            inProgress[attemptId]?.mutations?.add(mutation)
        }
    }

    /** Records the signaling-server label resolved by the call-site.
     *  Pass `null` to leave the field unset. */
    override fun recordSignalingServer(attemptId: UUID, server: String?) = lock.withLock {
        inProgress[attemptId]?.signalingServer = server
    }

    /** Records whether the peer completed mutual key-confirmation.
     *  The field stays `null` if this is never called for the attempt. */
    override fun recordPeerS4Confirmed(attemptId: UUID, value: Boolean) = lock.withLock {
        inProgress[attemptId]?.peerWasS4Confirmed = value
    }

    /** Bump the per-attempt closed-channel send counter. */
    override fun bumpDataChannelClosedSends(attemptId: UUID) {
        lock.withLock {
            inProgress[attemptId]?.let {
                // Counts every closed-channel send for the attempt with no upper bound.
                it.dataChannelClosedSendAttempts = it.dataChannelClosedSendAttempts + 1
            }
        }
    }

    /** Stamp the in-flight-handshake count onto the in-progress attempt.
     *
     *  No-op when the attempt is no longer in-progress (already finalised). */
    override fun recordInFlightHandshakes(attemptId: UUID, count: Int) {
        lock.withLock {
            inProgress[attemptId]?.let { it.inFlightHandshakesAtArm = count }
        }
    }

    /** Stamp responder-side inbound pressure: the queue depth and the
     *  concurrent offer-handler count. No-op when the attempt is no longer
     *  in-progress. */
    override fun recordResponderInboundPressure(
        attemptId: UUID,
        queueDepth: Int,
        concurrentInFlight: Int,
    ) {
        lock.withLock {
            inProgress[attemptId]?.let {
                it.responderQueueDepthAtArm = queueDepth
                it.responderConcurrentOffersInFlight = concurrentInFlight
            }
        }
    }

    /** Derive a 36-character correlation token from a captured
     *  `remoteSid` so two peers that both observed the same SID produce
     *  the same token.
     *
     *  Strategy: uppercase the SID, then derive an RFC 4122
     *  v3 UUID via [UUID.nameUUIDFromBytes] over the UTF-8 bytes. The
     *  function is pure / deterministic — both peers with the same
     *  SID end up with identical `correlationToken` strings.
     *
     *  Blank SIDs are ignored; the attempt then keeps the random UUID
     *  assigned by [attemptStarted]. */
    override fun recordCorrelationFromSid(attemptId: UUID, sidHex: String) {
        // A whitespace-only SID counts as blank too, so it leaves the random token in place.
        if (sidHex.isBlank()) return
        // Uppercasing first makes SIDs that differ only in hex letter case ("ab12" vs "AB12")
        // produce the same token. The result is also uppercased, so both token kinds share one
        // format.
        val upper = sidHex.uppercase()
        // The hash is computed before taking the lock. Only the assignment needs it.
        val derived = UUID.nameUUIDFromBytes(upper.toByteArray(Charsets.UTF_8))
            .toString()
            .uppercase()
        lock.withLock {
            inProgress[attemptId]?.let { it.correlationToken = derived }
        }
    }

    /** Stamps the seconds-since-last-foreground value. Null when the
     *  call-site doesn't observe foregrounding. */
    override fun recordSecondsSinceForeground(attemptId: UUID, seconds: Long?) = lock.withLock {
        inProgress[attemptId]?.secondsSinceForeground = seconds
    }

    /** Stamps the low-power-mode flag. */
    override fun recordLowPowerMode(attemptId: UUID, active: Boolean?) = lock.withLock {
        inProgress[attemptId]?.lowPowerModeActive = active
    }

    override fun attemptFinished(
        attemptId: UUID,
        outcome: VerificationOutcome,
        networkAtEnd: AuditorNetworkState,
        sentAttempts: Int,
        firstS4ForThisPeer: Boolean,
        decryptionKeyUsed: RelayKeyKind?,
        timeoutSource: TimeoutSource?,
    ) {
        val attempt: VerificationAttempt? = lock.withLock {
            // Removing under the lock makes finalisation happen once per id. A second finish or
            // abandon, or a finish for an attempt the stale sweep already drained, gets null here
            // and writes nothing.
            val state = inProgress.remove(attemptId) ?: return@withLock null
            state.toAttempt(
                attemptId = attemptId,
                outcome = outcome,
                totalDurationMs = elapsedMs(state.startedAt),
                networkAtEnd = networkAtEnd,
                sentAttempts = sentAttempts,
                firstS4ForThisPeer = firstS4ForThisPeer,
                decryptionKeyUsed = decryptionKeyUsed,
                // Caller-supplied source.
                timeoutSource = timeoutSource,
            )
        }
        // The append runs outside the auditor's lock so a slow store write
        // does not serialize concurrent attemptStarted/record callers.
        attempt?.let { store.append(it) }
    }

    override fun attemptAbandoned(
        attemptId: UUID,
        networkAtEnd: AuditorNetworkState,
    ) {
        // Abandon = finalize with the `Abandoned` outcome and zeroed counters.
        attemptFinished(
            attemptId = attemptId,
            outcome = VerificationOutcome.Abandoned,
            networkAtEnd = networkAtEnd,
            sentAttempts = 0,
            firstS4ForThisPeer = false,
            decryptionKeyUsed = null,
        )
    }

    // ---- Convenience API ----
    // These wrappers sample the current network state themselves.

    override fun startAttempt(
        trigger: AttemptTrigger,
        startConditions: Set<AttemptStartCondition>,
        codeRotationActive: Boolean,
        skippedDuringPendingCount: Int,
    ): UUID = attemptStarted(
        trigger = trigger,
        network = networkSnapshot.current(),
        codeRotationActive = codeRotationActive,
        startConditions = startConditions,
        skippedDuringPendingCount = skippedDuringPendingCount,
    ).also { attemptId ->
        // Signaling-server label from the provider, or
        // [UNKNOWN_SIGNALING_SERVER] when it has none.
        recordSignalingServer(attemptId, signalingServerProvider.currentServer ?: UNKNOWN_SIGNALING_SERVER)
        // Seconds-since-last-foreground + low-power-mode.
        recordSecondsSinceForeground(attemptId, deviceRuntimeStateProvider.secondsSinceForeground())
        // Each of these stamps takes the lock on its own after attemptStarted has released it. A
        // concurrent finish in between can leave these fields null on the stored row.
        recordLowPowerMode(attemptId, deviceRuntimeStateProvider.isPowerSaveMode())
    }

    override fun recordStep(
        attemptId: UUID,
        kind: VerificationStepKind,
        relayKeySource: RelayKeySource?,
        contactId: String?,
    ) {
        // For DC-touching step kinds, sample the peer's
        // data-channel state synchronously and forward it on the auditor's
        // record() call. Non-DC steps skip the provider lookup entirely.
        val dcState = if (usesDataChannel(kind)) {
            // The Lazy provider is resolved on the first data-channel step only. A null contactId
            // is passed through unchanged.
            peerDataChannelStateProvider.get().stateForContact(contactId)
        } else {
            null
        }
        // Steps recorded through this wrapper are always marked Ok.
        record(
            kind = kind,
            result = VerificationStepResult.Ok,
            attemptId = attemptId,
            network = networkSnapshot.current(),
            relayKeySource = relayKeySource,
            dataChannelState = dcState,
        )
    }

    override fun recordMutation(
        attemptId: UUID,
        mutation: AttemptMutation,
    ) {
        // Same operation with the argument order swapped.
        recordMutation(mutation, attemptId)
    }

    /** Verification step kinds whose execution touches the peer's data channel.
     *  Used by [recordStep] to decide whether to sample the peer's
     *  data-channel state at record time. */
    private fun usesDataChannel(
        kind: VerificationStepKind,
    ): Boolean = when (kind) {
        // Only these kinds sample the peer's data-channel state. Any other kind records a null
        // state.
        VerificationStepKind.VERIFY_OFFER_SENT,
        VerificationStepKind.VERIFY_OFFER_RECEIVED,
        VerificationStepKind.VERIFY_ACK_SENT,
        VerificationStepKind.VERIFY_ACK_RECEIVED,
        VerificationStepKind.S3_REACHED,
        VerificationStepKind.S4_REACHED,
        VerificationStepKind.DATA_CHANNEL_OPEN,
        VerificationStepKind.DATA_CHANNEL_REOPENED_AFTER_IDLE,
        VerificationStepKind.RELAY_KEY_RECEIVED,
        VerificationStepKind.RELAY_KEY_SENT,
        -> true
        else -> false
    }

    override fun finishWithSuccess(
        attemptId: UUID,
        sentAttempts: Int,
        firstS4ForThisPeer: Boolean,
        decryptionKeyUsed: RelayKeyKind?,
    ) {
        attemptFinished(
            attemptId = attemptId,
            outcome = VerificationOutcome.Success,
            networkAtEnd = networkSnapshot.current(),
            sentAttempts = sentAttempts,
            firstS4ForThisPeer = firstS4ForThisPeer,
            decryptionKeyUsed = decryptionKeyUsed,
        )
    }

    override fun finishWithFailure(
        attemptId: UUID,
        cause: FailureClass,
        sentAttempts: Int,
    ) {
        // A failure never carries a decryption key and is never counted as a first S4.
        attemptFinished(
            attemptId = attemptId,
            outcome = VerificationOutcome.Failure(cause),
            networkAtEnd = networkSnapshot.current(),
            sentAttempts = sentAttempts,
            firstS4ForThisPeer = false,
            decryptionKeyUsed = null,
        )
    }

    override fun finishWithTimeout(
        attemptId: UUID,
        sentAttempts: Int,
        circuitBreakerTripped: Boolean,
        source: TimeoutSource,
    ) {
        // The circuit-breaker outcome takes precedence over Timeout. The source is stored in
        // either case.
        val outcome = if (circuitBreakerTripped) {
            VerificationOutcome.CircuitBreakerTripped
        } else {
            VerificationOutcome.Timeout
        }
        attemptFinished(
            attemptId = attemptId,
            outcome = outcome,
            networkAtEnd = networkSnapshot.current(),
            sentAttempts = sentAttempts,
            firstS4ForThisPeer = false,
            decryptionKeyUsed = null,
            timeoutSource = source,
        )
    }

    /**
     * The end network is sampled now, at abandon time.
     */
    override fun finishAbandoned(attemptId: UUID) {
        attemptAbandoned(
            attemptId = attemptId,
            networkAtEnd = networkSnapshot.current(),
        )
    }

    /** Bind the peer's contact-hash prefix to the
     *  in-progress attempt so the terminal VerificationAttempt row's
     *  `peerHashPrefix` is populated when [attemptFinished] fires. The
     *  auditor — not the call-site — enforces the `take(8)` 8-char prefix,
     *  so a call-site that forgets to truncate cannot store a full hash.
     *  Blank input is ignored. */
    override fun recordPeerHashPrefix(attemptId: UUID, peerHashPrefix: String) {
        // Take ONLY the first 8 chars — full hash IDs are never stored.
        val prefix = peerHashPrefix.takeIf { it.isNotBlank() }?.take(8) ?: return
        // By now the prefix is at most 8 chars: "a1b2c3d4e5f6" becomes "a1b2c3d4", and shorter
        // input is kept whole. Blank input has already returned without touching the attempt.
        lock.withLock {
            inProgress[attemptId]?.let { it.peerHashPrefix = prefix }
        }
    }

    /**
     * Clamped so a clock stepping backwards yields 0 instead of a negative duration.
     */
    private fun elapsedMs(start: Instant): Long =
        Duration.between(start, clock.instant()).toMillis().coerceAtLeast(0L)

    companion object {
        /**
         * Signaling-server label recorded when the signaling-server provider
         * reports no current server.
         */
        const val UNKNOWN_SIGNALING_SERVER: String = "unknown"
    }
}
