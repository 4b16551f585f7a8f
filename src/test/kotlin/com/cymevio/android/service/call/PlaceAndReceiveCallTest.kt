package com.cymevio.android.service.call

import android.os.Looper
import com.cymevio.android.data.remote.signaling.PeerIdGeneratorImpl
import com.cymevio.android.data.repository.ContactRepositoryImpl
import com.cymevio.android.domain.model.Contact
import com.cymevio.android.service.signaling.shouldRejectCallPathPeer
import com.cymevio.android.service.webrtc.RTCConnectionState
import com.cymevio.android.service.webrtc.WebRTCClientImpl
import com.cymevio.android.twopeer.Device
import com.cymevio.android.twopeer.FirstRun
import com.cymevio.android.twopeer.PeerCommand
import com.cymevio.android.twopeer.TwoUserTestBase
import com.cymevio.android.twopeer.TwoUsers
import com.cymevio.android.util.InstanceCode
import java.time.Duration
import java.util.concurrent.CompletableFuture
import kotlin.reflect.KClass
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/**
 * Calls between two users over the app's own call stack (CallManagerImpl as the Hilt
 * component builds it, the signalling and WebRTC stand-ins): Alice (this test's app) calls Bob
 * (the shared peer) after they verified each other, Bob's side rings (as video for a video call),
 * Bob accepts, both are in the call, Alice hangs up and both end, or Bob declines and both end,
 * or nobody answers in time and both end; in the call, mute, speaker and camera change the call
 * state, the camera on both sides, and Bob's hang-up ends both; a contact that is not verified,
 * or is verified but not online, cannot be called; call signals pass only from a verified
 * contact's own device.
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
        val users = connectedCall()
        // A second call placed during the call is refused and leaves this one up.
        val calls = users.alice.get<CallManagerImpl>()
        users.alice.await { runCatching { onMainThread { calls.initiateOutgoingCall(users.bobId, true) } } }
        assertEquals("Connected", users.alice.get<CallStateMachine>().state.value::class.simpleName)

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

    @Test
    fun muteSpeakerAndCameraChangeTheCallStateAndHangUpEndsBothSides() {
        val users = connectedCall()

        // Robolectric's AudioManager lists no earpiece: as on such a device, the call starts on the speaker.
        users.alice.run(AwaitControls::class, "muted=false speaker=true video=false remoteVideo=false")
        users.alice.run(ToggleControls::class, "mute", "speaker")
        users.alice.run(AwaitControls::class, "muted=true speaker=false video=false remoteVideo=false")
        // The camera is signalled over the data channel: Bob sees Alice's video go on and off.
        users.alice.run(ToggleControls::class, "video")
        users.alice.run(AwaitControls::class, "muted=true speaker=false video=true remoteVideo=false")
        users.bob.run(AwaitControls::class, "muted=false speaker=true video=false remoteVideo=true")
        users.alice.run(ToggleControls::class, "video", "mute")
        users.alice.run(AwaitControls::class, "muted=false speaker=false video=false remoteVideo=false")
        users.bob.run(AwaitControls::class, "muted=false speaker=true video=false remoteVideo=false")

        users.bob.run(HangUp::class)
        users.bob.run(AwaitCallStatus::class, *ENDED)
        users.alice.run(AwaitCallStatus::class, *ENDED)
    }

    /** Alice calls Bob ([video] or voice) after they verified each other; Bob's side rings with her contact. */
    private fun ringingCall(video: Boolean = false): TwoUsers {
        val users = introduce()
        users.alice.run(PlaceCall::class, users.bobId, "$video")
        assertEquals("RINGING ${users.aliceId} video=$video", users.bob.run(AwaitCallStatus::class, "RINGING"))
        return users
    }

    /** Bob accepts Alice's voice call; both are in the call and its media are connected. */
    private fun connectedCall(): TwoUsers {
        val users = ringingCall()
        users.bob.run(AcceptCall::class)
        assertEquals("IN_CALL ${users.aliceId} video=false", users.bob.run(AwaitCallStatus::class, "IN_CALL"))
        // A device runs its main looper (the call manager's scope) only while it runs a command:
        // both wait at once for the media connection that ICE makes between them.
        val bobConnected = CompletableFuture.supplyAsync { users.bob.run(AwaitMediaConnected::class) }
        assertEquals("IN_CALL ${users.bobId} video=false", users.alice.run(AwaitCallStatus::class, "IN_CALL"))
        assertEquals("CONNECTED", bobConnected.get())
        return users
    }

    @Test
    fun videoCallRingsAsVideoAndEndsOnBothSidesWhenNotAnsweredInTime() {
        val users = ringingCall(video = true)
        users.bob.run(RecordCallStates::class)
        users.alice.run(RecordCallStates::class)

        // The call's timers run on the main looper: Alice's clock moves on by the time an outgoing
        // call may stay unanswered (it is CONNECTING until answered), and her end reaches Bob.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(CallStateMachine.CONNECTING_TIMEOUT_MS))
        assertEquals("TIMEOUT", users.alice.run(AwaitCallEnd::class))
        assertEquals("REMOTE_HANGUP", users.bob.run(AwaitCallEnd::class))
    }

    /** Alice's voice call to [contactId], as the call buttons place it, when it is refused: the event it gave. */
    private fun refusedCall(alice: Device, contactId: String): UnavailableCallEvent {
        val calls = alice.get<CallManagerImpl>()
        val event = alice.await {
            val refused = async(start = CoroutineStart.UNDISPATCHED) { calls.unavailableCallEvents.first() }
            calls.initiateOutgoingCall(contactId, hasVideo = false)
            refused.await()
        }
        assertEquals("IDLE", calls.callState.value.status.name)
        return event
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
    fun callToContactThatIsNotVerifiedOrNotOnTheServerIsRefusedWithTheReason() {
        val alice = alice()
        alice.run(FirstRun::class)
        val contacts = alice.get<ContactRepositoryImpl>()
        val (unverified, offline) = listOf("ABCDE2345", "FGHJK6789").map { code ->
            InstanceCode.generateHash(code).also { id -> alice.await { contacts.addContact(Contact.create(id, code = code, nameHash = id)) } }
        }
        // Verified (trusted, relay key held) but its device was never seen on the server.
        alice.await {
            contacts.updateTrustStatus(offline, true)
            contacts.updateRelayKeys(offline, "relay", "forwarding")
        }

        assertEquals(UnavailableCallEvent(unverified, UnavailableCallReason.UNVERIFIED), refusedCall(alice, unverified))
        assertEquals(UnavailableCallEvent(offline, UnavailableCallReason.OFFLINE), refusedCall(alice, offline))
    }

    @Test
    fun callSignalsPassTheGateOnlyFromAVerifiedContactsOwnDevice() {
        val alice = alice()
        val contacts = alice.get<ContactRepositoryImpl>()
        val peerIds = alice.get<PeerIdGeneratorImpl>()
        val (contact, rotated, stranger) = listOf("ABCDE2345", "FGHJK6789", "MNPQR2345").map(InstanceCode::generateHash)
        val instance = InstanceCode.generateHash("instance")
        val key = "A".repeat(588)
        alice.await {
            contacts.addContact(Contact.create(contact, code = "ABCDE2345", nameHash = contact))
            contacts.verifyContactById(contact, instance, key)
            contacts.updateTrustStatus(contact, true)
            contacts.updateRelayKeys(contact, "relay", "forwarding")
        }
        fun rejected(userHash: String, publicKey: String) = alice.await {
            shouldRejectCallPathPeer(peerIds.generatePeerId(userHash, instance, publicKey), contacts, peerIds) {}
        }

        assertFalse(rejected(contact, key))
        // The contact's device under the user hash of its next code is still found by its instance.
        assertFalse(rejected(rotated, key))
        // Someone else naming the contact's instance is not the contact.
        assertTrue(rejected(stranger, "B".repeat(588)))
    }
}

/** Places a call (args: contact id, video) as the call buttons do, through CallManager.initiateOutgoingCall. */
class PlaceCall : PeerCommand {
    override suspend fun run(device: Device, args: List<String>): String {
        val calls = device.get<CallManagerImpl>()
        onMainThread { calls.initiateOutgoingCall(args[0], args[1].toBoolean()) }
        return ""
    }
}

/** Accepts the ringing call as a voice call, as the call screen's Accept does. */
class AcceptCall : PeerCommand {
    override suspend fun run(device: Device, args: List<String>): String {
        val calls = device.get<CallManagerImpl>()
        onMainThread { calls.acceptIncomingCall(hasVideo = false) }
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
        val calls = device.get<CallManagerImpl>()
        onMainThread { calls.declineIncomingCall() }
        return ""
    }
}

/** Hangs up, as the call screen's End Call does. */
class HangUp : PeerCommand {
    override suspend fun run(device: Device, args: List<String>): String {
        val calls = device.get<CallManagerImpl>()
        onMainThread { calls.endCall() }
        return ""
    }
}

/** Taps the in-call controls named in args (mute, speaker, video) in turn, as the call screen does. */
class ToggleControls : PeerCommand {
    override suspend fun run(device: Device, args: List<String>): String {
        val calls = device.get<CallManagerImpl>()
        for (control in args) onMainThread {
            when (control) {
                "mute" -> calls.toggleMute()
                "speaker" -> calls.toggleSpeaker()
                "video" -> calls.toggleVideo()
                else -> error("no control $control")
            }
        }
        return ""
    }
}

/**
 * Waits until the call state's controls read as args[0]
 * (`muted=<> speaker=<> video=<> remoteVideo=<>`); fails with those it saw.
 */
class AwaitControls : PeerCommand {
    override suspend fun run(device: Device, args: List<String>): String {
        val state = device.get<CallManagerImpl>().callState
        val controls = state.map { "muted=${it.isMuted} speaker=${it.isSpeakerOn} video=${it.hasVideo} remoteVideo=${it.isRemoteVideoEnabled}" }
        return withTimeoutOrNull(AWAIT_CALL_MS) { controls.first { it == args[0] } } ?: error("controls not ${args[0]}: ${controls.first()}")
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

/**
 * Runs [block] on the main thread, where the screens call the call manager: what it starts on its
 * main-looper scope (the ICE candidate forwarding among others) runs at its next suspension, before
 * the peer connection gathers candidates. Called from another thread, the gathering may come first
 * and its candidates go to no collector, so the call never connects.
 */
private suspend fun <T> onMainThread(block: suspend () -> T): T = withContext(Dispatchers.Main) { block() }

/** ENDED stands for a second before the state returns to IDLE: either means the call ended. */
private val ENDED = arrayOf("ENDED", "IDLE")

/** How long [AwaitCallStatus] waits before it fails with the state it saw. */
private const val AWAIT_CALL_MS = 60_000L
