package com.cymevio.android.service.identity

/**
 * Pure state machine for identity verification + handshake.
 *
 * This object contains NO Android types. All transitions are pure functions.
 * I/O lives in the caller.
 *
 * S0 → S1 → S2 → S3 ⇄ handshake sub-FSM (S3_OfferSent → S4)
 */
object VerificationStateMachine {

    /** 60-second hard cap on retry loops. */
    const val HARD_TIMEOUT_MS = 60_000L

    // -------------------------------------------------------------------------
    // States
    // -------------------------------------------------------------------------

    sealed class State {
        /**
         * In every state, an event with no matching branch returns the same state and no effects
         * rather than failing.
         */
        object S0Unknown : State()
        /**
         * RelayKeyReceived here skips S2 and goes straight to S3Verified.
         */
        object S1HashMatched : State()
        object S2KeySent : State()
        /**
         * This state is also re-entered after a timeout. An AckReceived arriving here is ignored,
         * since only StartHandshake leaves it.
         */
        object S3Verified : State()

        /**
         * sid_A, nonce_A are hex strings.
         * firstSentAtMs is the caller's clock when the offer was first sent (for 60 s cap).
         */
        data class S3OfferSent(
            val sidHex: String,
            val nonceAHex: String,
            val firstSentAtMs: Long,
        ) : State()

        /** Mutual verification confirmed. */
        object S4MutuallyConfirmed : State()
    }

    // -------------------------------------------------------------------------
    // Events
    // -------------------------------------------------------------------------

    sealed class Event {
        /** Peer's hash matches ours. */
        object PeerHashMatched : Event()

        /** Relay key send completed. */
        object RelayKeySent : Event()

        /** Relay key received. */
        object RelayKeyReceived : Event()

        /**
         * Start the handshake from S3.
         * nowMs: caller's current clock.
         */
        data class StartHandshake(
            val sidHex: String,
            val nonceAHex: String,
            val nowMs: Long,
        ) : Event()

        /**
         * Ack_A received from the peer.
         */
        data class AckReceived(
            val sidHex: String,
            val nonceAHex: String,
        ) : Event()

        /**
         * Retry timer fired in S3_OfferSent.
         * nowMs: caller's current clock.
         */
        data class SoftRetry(val nowMs: Long) : Event()

        /** 60 s elapsed since firstSentAtMs. */
        data class HardTimeout(val nowMs: Long) : Event()
    }

    // -------------------------------------------------------------------------
    // Effects
    // -------------------------------------------------------------------------

    sealed class Effect {
        /** Send an offer with sid_A + nonce_A. */
        data class SendOffer(val sidHex: String, val nonceAHex: String) : Effect()

        /** Revert to S3_Verified. Handled by caller. */
        object DropToS3 : Effect()

        /** Persist the ack and emit. Handled by caller. */
        object PersistAckAndEmit : Effect()
    }

    // -------------------------------------------------------------------------
    // Result
    // -------------------------------------------------------------------------

    data class Result(val newState: State, val effects: List<Effect>)

    // -------------------------------------------------------------------------
    // Transition
    // -------------------------------------------------------------------------

    fun transition(state: State, event: Event): Result = when (state) {

        // S0 → S1: peer's hash matches ours
        State.S0Unknown -> when (event) {
            is Event.PeerHashMatched -> Result(State.S1HashMatched, emptyList())
            else -> Result(state, emptyList())
        }

        // S1 → S2: relay key sent
        State.S1HashMatched -> when (event) {
            is Event.RelayKeySent -> Result(State.S2KeySent, emptyList())
            // Also allow direct receive of relay key
            is Event.RelayKeyReceived -> Result(State.S3Verified, emptyList())
            else -> Result(state, emptyList())
        }

        // S2 → S3: relay key received
        State.S2KeySent -> when (event) {
            is Event.RelayKeyReceived -> Result(State.S3Verified, emptyList())
            else -> Result(state, emptyList())
        }

        // S3_Verified: start handshake
        State.S3Verified -> when (event) {
            is Event.StartHandshake -> Result(
                State.S3OfferSent(
                    sidHex = event.sidHex,
                    nonceAHex = event.nonceAHex,
                    firstSentAtMs = event.nowMs,
                ),
                listOf(Effect.SendOffer(event.sidHex, event.nonceAHex)),
            )
            else -> Result(state, emptyList())
        }

        // S3 offer sub-FSM: retry loop with 60 s hard cap
        is State.S3OfferSent -> when (event) {
            is Event.SoftRetry -> {
                // Elapsed time is measured from firstSentAtMs, which only StartHandshake sets;
                // retries return the same state, so resends never extend the cap. If first sent at
                // 10_000, a retry at 69_999 gives 59_999 and resends, while one at 70_000 gives
                // 60_000 and drops. A clock that moves backwards gives a negative value and
                // resends.
                val elapsed = event.nowMs - state.firstSentAtMs
                // The bound is inclusive, so exactly 60 s already drops.
                if (elapsed >= HARD_TIMEOUT_MS) {
                    // 60 s elapsed — drop to S3, emit effect.
                    Result(State.S3Verified, listOf(Effect.DropToS3))
                } else {
                    // Re-emit offer and stay in S3_OfferSent
                    Result(state, listOf(Effect.SendOffer(state.sidHex, state.nonceAHex)))
                }
            }
            is Event.HardTimeout -> {
                // The event's nowMs is not checked here, so the caller alone decides when the cap
                // is hit. Both drop paths discard sid and nonce, so a new StartHandshake is needed
                // to retry.
                Result(State.S3Verified, listOf(Effect.DropToS3))
            }
            is Event.AckReceived -> {
                // Validate sid_A + nonce_A match current session
                if (event.sidHex.equals(state.sidHex, ignoreCase = true) &&
                    event.nonceAHex.equals(state.nonceAHex, ignoreCase = true)
                ) {
                    // Hex is compared case-insensitively. S4 absorbs every later event, so
                    // duplicate acks produce no second PersistAckAndEmit.
                    Result(State.S4MutuallyConfirmed, listOf(Effect.PersistAckAndEmit))
                } else {
                    // sid/nonce mismatch — ignore
                    Result(state, emptyList())
                }
            }
            else -> Result(state, emptyList())
        }

        // Terminal state — no further transitions
        State.S4MutuallyConfirmed -> Result(state, emptyList())
    }
}
