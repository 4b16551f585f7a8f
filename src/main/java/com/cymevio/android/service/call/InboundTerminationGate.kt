package com.cymevio.android.service.call

import android.os.SystemClock
import com.cymevio.android.domain.signaling.PeerIdGenerator
import javax.inject.Inject
import javax.inject.Singleton

/** Action value of an inbound reject. */
const val ACTION_REJECT = "reject"

/** Action value of an inbound cancel. */
const val ACTION_CANCEL = "cancel"

/**
 * Maps a [CallStateMachine.CallState] to the [InboundTerminationGate.MachineState] consumed by the
 * termination-gate predicates.
 */
fun callStateToMachineState(state: CallStateMachine.CallState): InboundTerminationGate.MachineState =
    when (state) {
        is CallStateMachine.CallState.Idle -> {
            InboundTerminationGate.MachineState.Idle
        }

        is CallStateMachine.CallState.Ringing -> {
            // Ringing is the only state that carries data, so the gate can tell outgoing ringing
            // from incoming. Because this when is an expression with no else, a new CallState
            // subtype fails to compile until it is mapped.
            InboundTerminationGate.MachineState.Ringing(isOutgoing = state.isOutgoing)
        }

        is CallStateMachine.CallState.Connecting -> {
            InboundTerminationGate.MachineState.Connecting
        }

        is CallStateMachine.CallState.Connected -> {
            InboundTerminationGate.MachineState.Connected
        }

        is CallStateMachine.CallState.Reconnecting -> {
            InboundTerminationGate.MachineState.Reconnecting
        }

        is CallStateMachine.CallState.Disconnected -> {
            InboundTerminationGate.MachineState.Disconnected
        }
    }

/**
 * Gate между точками приёма terminal-сигнала (WS leave, WS
 * `callControl` cancel / reject, DC `callEnded` authenticated /
 * legacy) и завершением вызова. Каждая точка приёма собирает сигнал в
 * [InboundTermination], гейт решает: **Emit** (завершить вызов) или
 * **Drop** (проигнорировать сигнал).
 *
 * Гейт чистый: одно сообщение и один [CallSnapshot] дают одно
 * [GateDecision], без побочных эффектов.
 *
 * **Порядок проверок в [evaluate]:**
 *  1. Нет активного вызова — drop.
 *  2. Отправитель не текущий собеседник (ни точного совпадения peerId,
 *     ни совпадения instance-name) — drop.
 *  3. `connectionId` есть и в сообщении, и в снимке, но они различаются — drop.
 *  4. Сообщение без `connectionId` пришло в пределах окна после
 *     `lastCallEndedAtMs` ([DC_FRESH_DIAL_WINDOW_MS] для DC,
 *     [WS_REPLAY_WINDOW_MS] для WS) — drop.
 *  5. Состояние `Connected` и сигнал пришёл по WS — drop; DC-native
 *     `callEnded` в `Connected` пропускается.
 *  6. `callControl.action` не `cancel` и не `reject` — drop.
 *
 * @param clock монотонные часы в мс; по умолчанию `SystemClock.elapsedRealtime()`,
 *   с ними сравнивается `lastCallEndedAtMs`.
 * @param instanceKeyOf извлечение instance-name из peerId. Production-конструктор
 *   использует [PeerIdGenerator.extractInstanceName]; по умолчанию всегда null,
 *   и совпадение собеседника проверяется только точным сравнением.
 */
@Singleton
class InboundTerminationGate(
    /** Монотонные часы (ms); подменяются в тестах. */
    private val clock: () -> Long = { SystemClock.elapsedRealtime() },
    /**
     * Извлечение instance-name из peerId. null означает, что instance-name
     * получить нельзя, — тогда используется только точное совпадение.
     */
    private val instanceKeyOf: (String?) -> String? = { null },
) {

    // Null or empty peerIds are never passed to `extractInstanceName`; they map to null, so only
    // exact matching applies to them.
    @Inject
    constructor(peerIdGenerator: PeerIdGenerator) : this(
        clock = { SystemClock.elapsedRealtime() },
        instanceKeyOf = { peerId -> peerId?.takeIf { it.isNotEmpty() }?.let { peerIdGenerator.extractInstanceName(it) } },
    )

    /**
     * Входящий terminal-сигнал. Каждая точка приёма строит один
     * variant перед вызовом [evaluate].
     */
    sealed class InboundTermination {
        // The source is fixed per subclass, so a variant always maps to the same transport and
        // window.
        abstract val source: Source
        abstract val srcPeerId: String?
        abstract val connectionId: String?

        /** WS leave-frame. */
        data class Leave(
            override val srcPeerId: String?,
            override val connectionId: String?,
        ) : InboundTermination() {
            override val source: Source get() = Source.WS_LEAVE
        }

        /** Native `callEnded` через Data Channel от аутентифицированного пира. */
        data class NativeCallEndedAuthenticated(
            override val srcPeerId: String?,
            override val connectionId: String?,
        ) : InboundTermination() {
            override val source: Source get() = Source.DC_NATIVE_CALL_ENDED_AUTH
        }

        /** Native `callEnded` через Data Channel по legacy-пути. */
        data class NativeCallEndedLegacy(
            override val srcPeerId: String?,
            override val connectionId: String?,
        ) : InboundTermination() {
            override val source: Source get() = Source.DC_NATIVE_CALL_ENDED_LEGACY
        }

        /**
         * `call-control` через WebSocket. [action] — строка как получена;
         * проверку допустимых значений выполняет гейт.
         */
        data class CallControl(
            override val srcPeerId: String?,
            override val connectionId: String?,
            val action: String,
        ) : InboundTermination() {
            override val source: Source get() = Source.WS_CALL_CONTROL
        }
    }

    /** Канал доставки сигнала; [tag] — короткое имя сигнала. */
    enum class Source(val tag: String) {
        /** WS `leave`-frame. */
        WS_LEAVE("leave"),

        /** WS `call-control` frame. */
        WS_CALL_CONTROL("callControl"),

        /** DC native `callEnded` — authenticated. */
        DC_NATIVE_CALL_ENDED_AUTH("callEnded"),

        /** DC native `callEnded` — legacy. */
        DC_NATIVE_CALL_ENDED_LEGACY("callEnded"),
    }

    /** Снимок состояния вызова, по которому гейт принимает решение. */
    data class CallSnapshot(
        val isCallActive: Boolean,
        val pendingCallerPeerId: String?,
        val resolvedRemotePeerId: String?,
        val currentConnectionId: String?,
        val machineState: MachineState,
        val lastCallEndedAtMs: Long?,
    )

    /** Вариант завершения вызова при Emit. */
    enum class Outcome {
        /** Сигнал пришёл, пока наш исходящий вызов ещё звонит. */
        REJECT_OUTGOING,
        /** Обычное завершение вызова собеседником. */
        REMOTE_HANGUP,
    }

    sealed class GateDecision {
        /** Завершить вызов с [outcome]. */
        data class Emit(val outcome: Outcome, val source: Source, val srcPeerIdPrefix8: String) : GateDecision()

        /**
         * Проигнорировать сигнал. [reason] — причина, [fields] — контекст
         * (сокращённые id, action, возраст).
         */
        data class Drop(
            val reason: DropReason,
            val source: Source,
            val fields: List<Pair<String, String>>,
        ) : GateDecision()
    }

    enum class DropReason {
        /** Нет активного вызова. */
        NO_ACTIVE_CALL,

        /** Отправитель не pending caller и не resolved remote peer. */
        PEER_NOT_IN_CALL,

        /** Входящий `connectionId` не совпадает с текущим. */
        STALE_CONNECTION_ID,

        /** Сообщение без `connectionId` в пределах окна после завершения прошлого вызова. */
        STALE_WITHIN_FRESH_DIAL_GUARD,

        /** Состояние `Connected` и сигнал пришёл по WS. */
        CONNECTED_STATE_NOT_RELAY_CANCELLABLE,

        /** `callControl.action` не `cancel` и не `reject`. */
        UNKNOWN_ACTION,
    }

    /** Решение emit-or-drop для одного входящего сигнала. */
    fun evaluate(msg: InboundTermination, snapshot: CallSnapshot): GateDecision {
        // Checks run in a fixed order, and the first failing check decides the drop reason.
        // Reordering them changes which reason is reported.
        val src = msg.source
        val srcPeerId = msg.srcPeerId
        // This is the first 8 characters of the sender id, or empty when srcPeerId is null. It is
        // used in every decision's log fields.
        val from = srcPeerId.orEmpty().take(8)

        if (!snapshot.isCallActive) {
            return GateDecision.Drop(
                reason = DropReason.NO_ACTIVE_CALL,
                source = src,
                fields = listOf("from" to from),
            )
        }

        // Отправитель — текущий собеседник: точное совпадение peerId
        // или совпадение instance-name.
        val msgKey = instanceKeyOf(srcPeerId)
        // A null srcPeerId never matches, even when both snapshot ids are null. The instance-name
        // match applies only when the sender's key is non-null. A snapshot id whose key is null
        // cannot equal it.
        val isCurrentCallPartner = srcPeerId != null && (
            srcPeerId == snapshot.pendingCallerPeerId ||
                srcPeerId == snapshot.resolvedRemotePeerId ||
                (msgKey != null && (
                    msgKey == instanceKeyOf(snapshot.pendingCallerPeerId) ||
                        msgKey == instanceKeyOf(snapshot.resolvedRemotePeerId)
                    ))
            )
        if (!isCurrentCallPartner) {
            return GateDecision.Drop(
                reason = DropReason.PEER_NOT_IN_CALL,
                source = src,
                fields = listOf("from" to from),
            )
        }

        val msgConnId = msg.connectionId
        val currentConnId = snapshot.currentConnectionId
        // Проверка срабатывает, только если connectionId известен с обеих сторон.
        if (msgConnId != null && currentConnId != null && msgConnId != currentConnId) {
            return GateDecision.Drop(
                reason = DropReason.STALE_CONNECTION_ID,
                source = src,
                fields = listOf(
                    "msg" to msgConnId.take(8),
                    "current" to currentConnId.take(8),
                    "from" to from,
                ),
            )
        }

        val lastEnded = snapshot.lastCallEndedAtMs
        // Age is measured only for messages without a connectionId, and only when a previous call
        // has ended. `clock` must use the same time base as `lastCallEndedAtMs`. Example: ended at
        // 10_000, now 11_500 gives an age of 1_500.
        val sinceEndedMs: Long? = if (msgConnId == null) lastEnded?.let { clock() - it } else null
        // Сообщение без connectionId вскоре после завершения прошлого вызова
        // считается запоздавшим; окно зависит от транспорта.
        val freshDialWindowMs = when (src) {
            // This `when` has no `else` branch, so adding a `Source` value will not compile until
            // it is given a window here.
            Source.DC_NATIVE_CALL_ENDED_LEGACY,
            Source.DC_NATIVE_CALL_ENDED_AUTH,
            -> DC_FRESH_DIAL_WINDOW_MS

            Source.WS_LEAVE,
            Source.WS_CALL_CONTROL,
            -> WS_REPLAY_WINDOW_MS
        }
        // The comparison is strict, so an age exactly equal to the window passes. A negative age
        // (end time ahead of the clock) also counts as inside the window and is dropped. With an
        // age of 1_500, both the DC window (2_000) and the WS window (4_000) drop. With an age of
        // 3_000, only WS drops.
        if (msgConnId == null && sinceEndedMs != null && sinceEndedMs < freshDialWindowMs) {
            return GateDecision.Drop(
                reason = DropReason.STALE_WITHIN_FRESH_DIAL_GUARD,
                source = src,
                fields = listOf(
                    "age" to "${sinceEndedMs}ms",
                    "window" to "${freshDialWindowMs}ms",
                    "from" to from,
                ),
            )
        }

        // В Connected WS-сигналы (leave / callControl) вызов не завершают;
        // DC-native callEnded пропускается дальше.
        val machineState = snapshot.machineState
        // This runs before the action check, so a `callControl` with any action in `Connected` is
        // reported as CONNECTED_STATE_NOT_RELAY_CANCELLABLE, not UNKNOWN_ACTION. Only the DC
        // sources can end a `Connected` call.
        if (
            machineState is MachineState.Connected &&
            (src == Source.WS_LEAVE || src == Source.WS_CALL_CONTROL)
        ) {
            val fields = when (msg) {
                is InboundTermination.CallControl ->
                    listOf("action" to msg.action, "from" to from)

                else -> listOf("from" to from)
            }
            return GateDecision.Drop(
                reason = DropReason.CONNECTED_STATE_NOT_RELAY_CANCELLABLE,
                source = src,
                fields = fields,
            )
        }

        // Из call-control вызов завершают только cancel и reject.
        if (msg is InboundTermination.CallControl) {
            val act = msg.action
            // The comparison is exact and case-sensitive; for example, "Cancel" is dropped as
            // unknown.
            val isKnownFatal = act == "cancel" || act == "reject"
            if (!isKnownFatal) {
                return GateDecision.Drop(
                    reason = DropReason.UNKNOWN_ACTION,
                    source = src,
                    fields = listOf("action" to act, "from" to from),
                )
            }
        }

        // REJECT_OUTGOING arises only from an outgoing `Ringing` state. Every other state,
        // including `Connected` reached via DC, yields REMOTE_HANGUP.
        val outcome = when (machineState) {
            is MachineState.Ringing ->
                if (machineState.isOutgoing) Outcome.REJECT_OUTGOING else Outcome.REMOTE_HANGUP

            else -> Outcome.REMOTE_HANGUP
        }
        return GateDecision.Emit(outcome = outcome, source = src, srcPeerIdPrefix8 = from)
    }

    /** Минимальное описание состояния вызова, нужное для решения. */
    sealed class MachineState {
        object Idle : MachineState()
        data class Ringing(val isOutgoing: Boolean) : MachineState()
        object Connecting : MachineState()
        object Connected : MachineState()
        object Reconnecting : MachineState()
        object Disconnected : MachineState()
    }

    companion object {
        /**
         * These windows apply only to messages without a connectionId. The DC window is shorter
         * than the WS window.
         */
        const val DC_FRESH_DIAL_WINDOW_MS: Long = 2_000L
        const val WS_REPLAY_WINDOW_MS: Long = 4_000L
    }
}
