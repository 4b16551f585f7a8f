package com.cymevio.android.service.call

import com.cymevio.android.data.repository.ContactRepositoryImpl
import com.cymevio.android.domain.model.Contact
import com.cymevio.android.service.webrtc.RTCConnectionState
import com.cymevio.android.service.webrtc.WebRTCClientImpl
import com.cymevio.android.twopeer.Device
import com.cymevio.android.twopeer.FirstRun
import com.cymevio.android.twopeer.PeerCommand
import com.cymevio.android.twopeer.TwoUserTestBase
import com.cymevio.android.twopeer.TwoUsers
import com.cymevio.android.util.InstanceCode
import java.util.concurrent.CompletableFuture
import kotlin.reflect.KClass
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withTimeoutOrNull
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test

/**
 * J15 and J16 between two users over the app's own call stack (CallManagerImpl as the Hilt
 * component builds it, the signalling and WebRTC stand-ins): Alice (this test's app) calls Bob
 * (the shared peer) after they verified each other, Bob's side rings, Bob accepts, both are in
 * the call, Alice hangs up and both end, or Bob declines and both end; a contact that is not
 * verified cannot be called.
 */
class PlaceAndReceiveCallTest : TwoUserTestBase() {

    /**
     * Bob is shared by the tests and Alice's WebRTC client outlives her app: a call a test leaves
     * open would be in the next test's way.
     */
    @After
    fun hangUp() {
        alice().run(HangUp::class)
        bob.awaitReady()
        bob.run(HangUp::class)
    }

    @Test
    fun voiceCallToVerifiedContactRingsIsAcceptedAndEndsOnBothSidesWhenCallerHangsUp() {
        val users = ringingCall()

        users.bob.run(AcceptCall::class)
        assertEquals("IN_CALL ${users.aliceId} video=false", users.bob.run(AwaitCallStatus::class, "IN_CALL"))
        // A device runs its main looper (the call manager's scope) only while it runs a command:
        // both wait at once for the media connection that ICE makes between them.
        val bobConnected = CompletableFuture.supplyAsync { users.bob.run(AwaitMediaConnected::class) }
        assertEquals("IN_CALL ${users.bobId} video=false", users.alice.run(AwaitCallStatus::class, "IN_CALL"))
        assertEquals("CONNECTED", bobConnected.get())

        // Bob's call ends on Alice's hang-up message, not on the media dropping.
        val bobEnd = recordEnd({ command, args -> users.bob.run(command, *args) }) { users.alice.run(HangUp::class) }
        assertEquals("REMOTE_HANGUP", bobEnd)
        users.alice.run(AwaitCallStatus::class, *ENDED)
    }

    @Test
    fun declinedCallEndsAtCallerAndCallee() {
        val users = ringingCall()

        // Bob's reject reaches Alice while her call is still connecting: it ends as hung up there.
        val aliceEnd = recordEnd({ command, args -> users.alice.run(command, *args) }) { users.bob.run(DeclineCall::class) }
        assertEquals("REMOTE_HANGUP", aliceEnd)
        users.bob.run(AwaitCallStatus::class, *ENDED)
    }

    /** Alice calls Bob by voice after they verified each other; Bob's side rings with her contact. */
    private fun ringingCall(): TwoUsers {
        val users = introduce()
        users.alice.run(PlaceCall::class, users.bobId, "false")
        assertEquals("RINGING ${users.aliceId} video=false", users.bob.run(AwaitCallStatus::class, "RINGING"))
        return users
    }

    /**
     * Records the call states on one side (through [run], that side's command runner), runs [end]
     * and answers the reason the recorded call ended for.
     */
    private fun recordEnd(run: (KClass<out PeerCommand>, Array<String>) -> String, end: () -> Unit): String {
        run(RecordCallStates::class, emptyArray())
        end()
        return run(AwaitCallEnd::class, emptyArray())
    }

    @Test
    fun callToContactThatIsNotVerifiedIsRefusedAsUnverified() {
        val alice = alice()
        alice.run(FirstRun::class)
        val code = "ABCDE2345"
        val id = InstanceCode.generateHash(code)
        val calls = alice.get<CallManagerImpl>()
        alice.await { alice.get<ContactRepositoryImpl>().addContact(Contact.create(id, code = code, nameHash = id)) }

        val event = alice.await {
            val refused = async(start = CoroutineStart.UNDISPATCHED) { calls.unavailableCallEvents.first() }
            calls.initiateOutgoingCall(id, hasVideo = false)
            refused.await()
        }

        assertEquals(UnavailableCallEvent(id, UnavailableCallReason.UNVERIFIED), event)
        assertEquals("IDLE", calls.callState.value.status.name)
    }
}

/** Places a call (args: contact id, video) as the call buttons do, through CallManager.initiateOutgoingCall. */
class PlaceCall : PeerCommand {
    override suspend fun run(device: Device, args: List<String>): String {
        device.get<CallManagerImpl>().initiateOutgoingCall(args[0], args[1].toBoolean())
        return ""
    }
}

/** Accepts the ringing call as a voice call, as the call screen's Accept does. */
class AcceptCall : PeerCommand {
    override suspend fun run(device: Device, args: List<String>): String {
        device.get<CallManagerImpl>().acceptIncomingCall(hasVideo = false)
        return ""
    }
}

/** Waits until the call's WebRTC connection is CONNECTED; answers its state. */
class AwaitMediaConnected : PeerCommand {
    override suspend fun run(device: Device, args: List<String>): String {
        val state = device.get<WebRTCClientImpl>().connectionState
        return withTimeoutOrNull(AWAIT_CALL_MS) { state.first { it == RTCConnectionState.CONNECTED } }?.name
            ?: error("media not connected: ${state.value}")
    }
}

/** Declines the ringing call, as the call screen's Decline does. */
class DeclineCall : PeerCommand {
    override suspend fun run(device: Device, args: List<String>): String {
        device.get<CallManagerImpl>().declineIncomingCall()
        return ""
    }
}

/** Hangs up, as the call screen's End Call does. */
class HangUp : PeerCommand {
    override suspend fun run(device: Device, args: List<String>): String {
        device.get<CallManagerImpl>().endCall()
        return ""
    }
}

/**
 * Waits until the call state's status is one of args (status names); answers
 * `<status> <remote contact id> video=<hasVideo>`.
 */
class AwaitCallStatus : PeerCommand {
    override suspend fun run(device: Device, args: List<String>): String {
        val state = device.get<CallManagerImpl>().callState
        val reached = withTimeoutOrNull(AWAIT_CALL_MS) { state.first { it.status.name in args } }
            ?: error("call not ${args.joinToString("/")}: ${state.value}")
        return "${reached.status} ${reached.remotePeerId} video=${reached.hasVideo}"
    }
}

/**
 * Starts keeping each state of the call state machine, so that [AwaitCallEnd] sees the end
 * (Disconnected stands only a second before Idle) whenever it is asked.
 */
class RecordCallStates : PeerCommand {
    override suspend fun run(device: Device, args: List<String>): String {
        val machine = device.get<CallStateMachine>()
        recorded.value = emptyList()
        recorder?.cancel()
        recorder = recorderScope.launch(start = CoroutineStart.UNDISPATCHED) {
            machine.state.collect { state -> recorded.update { it + state } }
        }
        return ""
    }

    companion object {
        val recorded = MutableStateFlow<List<CallStateMachine.CallState>>(emptyList())
        private val recorderScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
        private var recorder: Job? = null
    }
}

/** Waits until the recorded states ([RecordCallStates]) reach Disconnected; answers its reason. */
class AwaitCallEnd : PeerCommand {
    override suspend fun run(device: Device, args: List<String>): String {
        val ended = withTimeoutOrNull(AWAIT_CALL_MS) {
            RecordCallStates.recorded.first { states -> states.any { it is CallStateMachine.CallState.Disconnected } }
        } ?: error("call did not end: ${RecordCallStates.recorded.value}")
        return ended.filterIsInstance<CallStateMachine.CallState.Disconnected>().first().reason.name
    }
}

/** ENDED stands for a second before the state returns to IDLE: either means the call ended. */
private val ENDED = arrayOf("ENDED", "IDLE")

/** How long [AwaitCallStatus] waits before it fails with the state it saw. */
private const val AWAIT_CALL_MS = 60_000L
