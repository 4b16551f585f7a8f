/*
 * Exercises PRVCAudioManagerImpl's route choices against Robolectric's audio shadow, where each
 * test starts with a phone that has an earpiece and a speaker. startCall and endCall wrap each
 * call in the same steps the call manager takes, and tests drive further RouteProposals or plug
 * and unplug devices in between. assertRoute checks both the manager's audioRoute flow and the
 * communication device set on the system AudioManager, so a route that is reported but not applied
 * still fails. One test checks that RingbackTonePlayer plays the supervisory ringtone while it is
 * started.
 */
package com.cymevio.android.service.webrtc

import android.content.Context
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.media.ToneGenerator
import com.cymevio.android.service.call.RingbackTonePlayer
import com.cymevio.android.service.webrtc.audio.AudioRoute
import com.cymevio.android.service.webrtc.audio.RouteProposal
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.AudioDeviceInfoBuilder
import org.robolectric.shadows.ShadowAudioManager
import org.robolectric.shadows.ShadowToneGenerator

/**
 * In-call speaker/route control (and the outgoing call's ringback): the route rules as
 * CallManagerImpl drives PRVCAudioManagerImpl.
 */
@RunWith(RobolectricTestRunner::class)
class InCallAudioRouteTest {

    private val context: Context = RuntimeEnvironment.getApplication()
    /**
     * assertRoute reads the communication device from this service, so it sees what the manager
     * set through the system.
     */
    private val systemAudio = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    private val shadowAudio: ShadowAudioManager = shadowOf(systemAudio)
    private val manager = PRVCAudioManagerImpl()

    /**
     * JUnit creates a new test instance for each test, so every test gets fresh device objects.
     */
    private val earpiece = device(AudioDeviceInfo.TYPE_BUILTIN_EARPIECE)
    private val speaker = device(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER)
    private val headset = device(AudioDeviceInfo.TYPE_WIRED_HEADSET)
    private val bluetooth = device(AudioDeviceInfo.TYPE_BLUETOOTH_SCO)

    @Before
    fun phoneWithEarpieceAndSpeaker() {
        // Added without notification, so the manager finds them when it initializes rather than
        // through a device-added callback.
        listOf(earpiece, speaker).forEach { plug(it, notify = false) }
        manager.initialize(context)
    }

    @Test
    fun voiceCallUsesTheEarpieceAndVideoCallTheSpeaker() {
        startCall(hasVideo = false)
        assertRoute(AudioRoute.EARPIECE, AudioDeviceInfo.TYPE_BUILTIN_EARPIECE)
        assertEquals(false, manager.isSpeakerOn.value)

        // Camera switched on mid-call (toggleVideo) moves to the speaker.
        manager.propose(RouteProposal.VideoBecameActive)
        assertRoute(AudioRoute.SPEAKER, AudioDeviceInfo.TYPE_BUILTIN_SPEAKER)
        endCall()

        // A second call in the same test checks that endCall leaves nothing behind that would stop
        // the video default from applying.
        startCall(hasVideo = true)
        assertRoute(AudioRoute.SPEAKER, AudioDeviceInfo.TYPE_BUILTIN_SPEAKER)
        assertTrue(manager.isSpeakerOn.value)
        // The speaker button (toggleSpeaker) wins over the video default.
        manager.propose(RouteProposal.UserTapped(AudioRoute.EARPIECE))
        assertRoute(AudioRoute.EARPIECE, AudioDeviceInfo.TYPE_BUILTIN_EARPIECE)
        endCall()
        // audioRoute still reads EARPIECE after CallEnded.
        assertEquals(AudioRoute.EARPIECE, manager.audioRoute.value)
    }

    @Test
    fun headsetPluggedBeforeTheCallIsKeptEvenForVideo() {
        // Present before the call but never announced, so the manager learns of it only from the
        // current communication device.
        plug(headset, notify = false)
        // The system already routes call audio to the headset.
        systemAudio.setCommunicationDevice(headset)
        startCall(hasVideo = true)
        assertRoute(AudioRoute.WIRED_HEADSET, AudioDeviceInfo.TYPE_WIRED_HEADSET)
        assertEquals(AudioDevice.WIRED_HEADSET, manager.audioDevice.value)
        // Video becoming active does not move audio off the headset.
        manager.propose(RouteProposal.VideoBecameActive)
        assertEquals(AudioRoute.WIRED_HEADSET, manager.audioRoute.value)
        assertEquals(AudioRoute.WIRED_HEADSET, manager.reachableAccessory())
    }

    @Test
    fun accessoryPluggedMidCallTakesOverAndItsRemovalRestoresTheUsersChoice() {
        startCall(hasVideo = false)
        // The user's pick is made before any accessory appears, so it is the choice restored when
        // the last accessory goes.
        manager.propose(RouteProposal.UserTapped(AudioRoute.SPEAKER))

        // notify = true fires the device-added callback, so the manager reacts in the middle of
        // the call.
        plug(bluetooth, notify = true)
        assertRoute(AudioRoute.BLUETOOTH, AudioDeviceInfo.TYPE_BLUETOOTH_SCO)
        assertEquals(AudioDevice.BLUETOOTH, manager.audioDevice.value)
        plug(headset, notify = true)
        assertRoute(AudioRoute.WIRED_HEADSET, AudioDeviceInfo.TYPE_WIRED_HEADSET)

        // The headset goes: back to the Bluetooth headset that is still there.
        unplug(headset)
        assertRoute(AudioRoute.BLUETOOTH, AudioDeviceInfo.TYPE_BLUETOOTH_SCO)
        // The last accessory goes: back to the speaker the user had picked.
        unplug(bluetooth)
        assertRoute(AudioRoute.SPEAKER, AudioDeviceInfo.TYPE_BUILTIN_SPEAKER)
    }

    @Test
    fun withoutEarpieceAVoiceCallUsesTheSpeaker() {
        // The earpiece leaves both lists silently, before the call starts.
        shadowAudio.removeOutputDevice(earpiece, false)
        shadowAudio.removeAvailableCommunicationDevice(earpiece, false)
        startCall(hasVideo = false)
        assertRoute(AudioRoute.SPEAKER, AudioDeviceInfo.TYPE_BUILTIN_SPEAKER)
    }

    @Test
    fun ringbackPlaysFromCallStartUntilAnswered() {
        val ringback = RingbackTonePlayer(manager)
        startCall(hasVideo = false)
        ringback.start()
        assertTrue(ringback.isPlaying)
        // The last tone the shadow recorded must be the supervisory ringtone.
        assertEquals(ToneGenerator.TONE_SUP_RINGTONE, ShadowToneGenerator.getPlayedTones().last().type())
        ringback.stop()
        assertFalse(ringback.isPlaying)
    }

    /** The calls CallManagerImpl makes when a call starts (startOutgoingCall, acceptIncomingCall). */
    private fun startCall(hasVideo: Boolean) {
        manager.requestAudioFocus()
        manager.setCallMode(true)
        manager.propose(RouteProposal.CallStarted(hasVideo))
        // The mode is checked after the proposal, so every test starts from an active call in
        // communication mode.
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, manager.getCurrentMode())
    }

    /** The calls CallManagerImpl makes when a call ends (cleanup). */
    private fun endCall() {
        manager.propose(RouteProposal.CallEnded)
        manager.setCallMode(false)
        manager.releaseAudioFocus()
    }

    private fun assertRoute(route: AudioRoute, deviceType: Int) {
        assertEquals(route, manager.audioRoute.value)
        // Null if no communication device was set, which fails against any expected type.
        assertEquals(deviceType, systemAudio.communicationDevice?.type)
    }

    private fun plug(device: AudioDeviceInfo, notify: Boolean) {
        // A device has to be in both lists to count as an output and as a target that call audio
        // can be routed to.
        shadowAudio.addAvailableCommunicationDevice(device, false)
        shadowAudio.addOutputDevice(device, notify)
    }

    private fun unplug(device: AudioDeviceInfo) {
        shadowAudio.removeAvailableCommunicationDevice(device, false)
        // Only the output removal notifies, and it comes after the communication removal, so when
        // the callback runs the device is already gone from both lists.
        shadowAudio.removeOutputDevice(device, true)
    }

    /**
     * Only the type is set; the routing rules here tell devices apart by type alone.
     */
    private fun device(type: Int): AudioDeviceInfo = AudioDeviceInfoBuilder.newBuilder().setType(type).build()
}
